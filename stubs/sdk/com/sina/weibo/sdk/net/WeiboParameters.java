/*
 * Stand-in for the Weibo SDK class com.sina.weibo.sdk.net.WeiboParameters (the SDK jar is not
 * available). The parameters of a Weibo API request, for one app key.
 */
package com.sina.weibo.sdk.net;

import java.util.LinkedHashMap;
import java.util.Map;

public class WeiboParameters {

    private final String mAppKey;

    private final Map<String, String> mParams = new LinkedHashMap<>();

    public WeiboParameters(String appKey) {
        mAppKey = appKey;
    }

    public void put(String key, String value) {
        mParams.put(key, value);
    }

    String get(String key) {
        return mParams.get(key);
    }
}
