/*
 * Stand-in for the WeChat SDK class com.tencent.mm.sdk.modelmsg.WXMediaMessage (the SDK jar is
 * not available). A shared message: title, description, thumbnail bytes and the web page.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

    public String title;

    public String description;

    public byte[] thumbData;

    public WXWebpageObject mediaObject;
}
