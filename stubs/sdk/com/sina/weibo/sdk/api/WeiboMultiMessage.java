/*
 * Stand-in for the Weibo SDK class com.sina.weibo.sdk.api.WeiboMultiMessage (the SDK jar is not
 * available). The message of a share; here only its web page.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

    public WebpageObject mediaObject;
}
