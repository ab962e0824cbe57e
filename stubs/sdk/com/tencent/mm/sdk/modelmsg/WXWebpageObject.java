/*
 * Stand-in for the WeChat SDK class com.tencent.mm.sdk.modelmsg.WXWebpageObject (the SDK jar is
 * not available). The web page a shared message links to.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {

    public String webpageUrl;

    public WXWebpageObject(String webpageUrl) {
        this.webpageUrl = webpageUrl;
    }
}
