/*
 * Stand-in for the Weibo SDK class com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest
 * (the SDK jar is not available). A share request: its message and the transaction tagging it.
 */
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest {

    public String transaction;

    public WeiboMultiMessage multiMessage;
}
