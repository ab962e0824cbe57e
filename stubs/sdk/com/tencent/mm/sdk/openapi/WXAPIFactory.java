/*
 * Stand-in for the WeChat SDK class com.tencent.mm.sdk.openapi.WXAPIFactory (the SDK jar is not
 * available). Its IWXAPI plays an installed WeChat app whose user approves every request, offline:
 * a sign-in gets a fresh one-time code, a share is accepted. The app stands for one WeChat user,
 * whose openid is the setting stub.wechat.openid; each code is that openid, '.' and a fresh part,
 * which the stand-in server exchanges for the openid. The answer is delivered as the real
 * app would, by starting <package>.wxapi.WXEntryActivity with the answer in its extras.
 */
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.security.SecureRandom;

public class WXAPIFactory {

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StubWXAPI(context, appId);
    }

    private static class StubWXAPI implements IWXAPI {

        private static final SecureRandom RANDOM = new SecureRandom();

        private static final String OPEN_ID = System.getProperty("stub.wechat.openid", "o-stub-wechat-user");

        private final Context mContext;

        private String mAppId;

        StubWXAPI(Context context, String appId) {
            mContext = context;
            mAppId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            mAppId = appId;
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            return true;
        }

        @Override
        public boolean isWXAppSupportAPI() {
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            BaseResp resp;
            if (req instanceof SendAuth.Req) {
                // the user approves the sign-in: a one-time code for this request
                SendAuth.Resp authResp = new SendAuth.Resp();
                authResp.code = OPEN_ID + "." + newCode();
                authResp.state = ((SendAuth.Req) req).state;
                resp = authResp;
            } else if (req instanceof SendMessageToWX.Req) {
                resp = new SendMessageToWX.Resp();
            } else {
                return false;
            }
            resp.errCode = BaseResp.ErrCode.ERR_OK;
            resp.transaction = req.transaction;

            Bundle extras = new Bundle();
            resp.toBundle(extras);
            String packageName = mContext.getPackageName();
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, packageName + ".wxapi.WXEntryActivity"));
            intent.putExtras(extras);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mContext.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            Bundle extras = intent == null ? null : intent.getExtras();
            if (extras == null || !extras.containsKey(BaseResp.KEY_TYPE)) {
                return false;
            }
            int type = extras.getInt(BaseResp.KEY_TYPE);
            if (type == SendAuth.TYPE) {
                handler.onResp(new SendAuth.Resp(extras));
            } else if (type == SendMessageToWX.TYPE) {
                handler.onResp(new SendMessageToWX.Resp(extras));
            } else {
                return false;
            }
            return true;
        }

        private static String newCode() {
            byte[] bytes = new byte[16];
            RANDOM.nextBytes(bytes);
            StringBuilder code = new StringBuilder();
            for (byte b : bytes) {
                code.append(String.format("%02x", b & 0xff));
            }
            return code.toString();
        }
    }
}
