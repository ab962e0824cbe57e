/*
 * Stand-in for the Weibo SDK class com.sina.weibo.sdk.api.share.WeiboShareSDK (the SDK jar is not
 * available). Its IWeiboShareAPI plays an installed Weibo app whose user posts every share,
 * offline. The answer comes back as from the Weibo app: the sharing activity is started again
 * (FLAG_ACTIVITY_SINGLE_TOP, so it arrives in onNewIntent) with the answer in its extras.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.constant.WBConstants;
import com.sina.weibo.sdk.exception.WeiboException;

public class WeiboShareSDK {

    private WeiboShareSDK() {
    }

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new StubWeiboShareAPI();
    }

    private static class StubWeiboShareAPI implements IWeiboShareAPI {

        @Override
        public boolean registerApp() {
            return true;
        }

        @Override
        public boolean sendRequest(final Activity activity,
                                   final SendMultiMessageToWeiboRequest request,
                                   AuthInfo authInfo, String token,
                                   final WeiboAuthListener listener) {
            if (request == null) {
                return false;
            }
            if (!TextUtils.isEmpty(token)) {
                answer(activity, request);
                return true;
            }
            new SsoHandler(activity, authInfo).authorize(new WeiboAuthListener() {
                @Override
                public void onComplete(Bundle values) {
                    listener.onComplete(values);
                    answer(activity, request);
                }

                @Override
                public void onWeiboException(WeiboException e) {
                    listener.onWeiboException(e);
                }

                @Override
                public void onCancel() {
                    listener.onCancel();
                }
            });
            return true;
        }

        @Override
        public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response) {
            Bundle extras = intent == null ? null : intent.getExtras();
            if (extras == null || !extras.containsKey(BaseResponse.KEY_ERR_CODE)) {
                return false;
            }
            BaseResponse baseResponse = new BaseResponse();
            baseResponse.fromBundle(extras);
            response.onResponse(baseResponse);
            return true;
        }

        /**
         * Every share succeeds here, with ERR_OK and the request's transaction, where the real SDK
         * reports what the Weibo user actually did, including cancels and failures.
         */
        private static void answer(Activity activity, SendMultiMessageToWeiboRequest request) {
            BaseResponse baseResponse = new BaseResponse();
            baseResponse.errCode = WBConstants.ErrorCode.ERR_OK;
            baseResponse.transaction = request.transaction;

            Bundle extras = new Bundle();
            baseResponse.toBundle(extras);
            Intent intent = new Intent(activity, activity.getClass());
            intent.putExtras(extras);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        }
    }
}
