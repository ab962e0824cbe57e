/*
 * Stand-in for the Weibo SDK class com.sina.weibo.sdk.api.WebpageObject (the SDK jar is not
 * available). A shared web page: title, description, thumbnail bytes and its address.
 */
package com.sina.weibo.sdk.api;

public class WebpageObject {

    public String title;

    public String description;

    public byte[] thumbData;

    public String actionUrl;
}
