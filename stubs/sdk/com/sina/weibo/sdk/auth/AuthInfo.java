/*
 * Stand-in for the Weibo SDK class com.sina.weibo.sdk.auth.AuthInfo (the SDK jar is not
 * available). The app key, redirect address and scope a sign-in asks for.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

    private final String mAppKey;

    private final String mRedirectUrl;

    private final String mScope;

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        mAppKey = appKey;
        mRedirectUrl = redirectUrl;
        mScope = scope;
    }
}
