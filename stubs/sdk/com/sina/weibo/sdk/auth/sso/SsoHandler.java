/*
 * Stand-in for the Weibo SDK class com.sina.weibo.sdk.auth.sso.SsoHandler (the SDK jar is not
 * available). Plays the Weibo app's sign-in, offline: its user approves, and the listener gets
 * (posted on the main thread, as an answer coming back from another app) a fresh access token,
 * valid for seven days, and the uid of the one Weibo user of this phone (the setting
 * stub.weibo.uid). Each token is that uid, '.' and a fresh part, so the stand-in server finds the
 * uid from the token.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.security.SecureRandom;

public class SsoHandler {

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final long EXPIRES_IN_SECONDS = 7 * 24 * 3600;

    private static final String UID = System.getProperty("stub.weibo.uid", "1000000001");

    /** The tokens this stand-in issued and nobody revoked yet (AsyncWeiboRunner revokes them). */
    public static final java.util.Set<String> ISSUED_TOKENS =
            java.util.Collections.synchronizedSet(new java.util.HashSet<String>());

    private final Activity mActivity;

    private final AuthInfo mAuthInfo;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        mActivity = activity;
        mAuthInfo = authInfo;
    }

    public void authorize(final WeiboAuthListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bundle values = new Bundle();
                String token = UID + "." + newToken();
                ISSUED_TOKENS.add(token);
                values.putString("access_token", token);
                values.putString("uid", UID);
                values.putString("expires_in", String.valueOf(EXPIRES_IN_SECONDS));
                listener.onComplete(values);
            }
        });
    }

    /**
     * The answer of this stand-in comes straight from authorize, not through an activity result,
     * so there is nothing to pick up here.
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }

    private static String newToken() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b & 0xff));
        }
        return token.toString();
    }
}
