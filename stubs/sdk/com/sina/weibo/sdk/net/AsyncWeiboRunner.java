/*
 * Stand-in for the Weibo SDK class com.sina.weibo.sdk.net.AsyncWeiboRunner (the SDK jar is not
 * available). Runs a Weibo API request synchronously and returns the reply text; nothing goes to
 * the network: the stand-in answers the one request the app makes, revoking a token
 * (oauth2/revokeoauth2) that SsoHandler issued, and refuses any other.
 */
package com.sina.weibo.sdk.net;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

public class AsyncWeiboRunner {

    private final Context mContext;

    public AsyncWeiboRunner(Context context) {
        mContext = context;
    }

    public String request(String url, WeiboParameters params, String httpMethod) {
        String path = Uri.parse(url).getPath();
        if ("/oauth2/revokeoauth2".equals(path) && "POST".equals(httpMethod)) {
            String token = params.get("access_token");
            if (TextUtils.isEmpty(token)) {
                return "{\"error\":\"access_token is missing\"}";
            }
            if (!SsoHandler.ISSUED_TOKENS.remove(token)) {
                return "{\"error\":\"invalid_access_token\"}";
            }
            return "{\"result\":\"true\"}";
        }
        throw new WeiboException("no offline answer for " + httpMethod + " " + url);
    }
}
