/*
 * Stand-in for the Weibo SDK interface com.sina.weibo.sdk.api.share.IWeiboShareAPI (the SDK jar
 * is not available). Sends a share to the "Weibo app" and reads its answer from an intent.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public interface IWeiboShareAPI {

    boolean registerApp();

    /**
     * With an empty token, signs in first (the listener gets the new token), then shares.
     */
    boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request,
                        AuthInfo authInfo, String token, WeiboAuthListener listener);

    boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response);
}
