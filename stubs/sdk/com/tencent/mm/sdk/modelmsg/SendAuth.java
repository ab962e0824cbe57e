/*
 * Stand-in for the WeChat SDK class com.tencent.mm.sdk.modelmsg.SendAuth (the SDK jar is not
 * available). The sign-in request (scope, state) and its answer (the one-time code, the state).
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Sign-in request and answer, both reporting type 1. Resp writes code and state into a Bundle
 * after BaseResp's fields, and Resp(Bundle) reads both back from it.
 */
public final class SendAuth {

    public static final int TYPE = 1;

    private static final String KEY_CODE = "stub.wechat.auth.code";
    private static final String KEY_STATE = "stub.wechat.auth.state";

    private SendAuth() {
    }

    public static class Req extends BaseReq {

        public String scope;

        public String state;

        @Override
        public int getType() {
            return TYPE;
        }
    }

    public static class Resp extends BaseResp {

        public String code;

        public String state;

        public Resp() {
        }

        public Resp(Bundle bundle) {
            fromBundle(bundle);
        }

        @Override
        public int getType() {
            return TYPE;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString(KEY_CODE, code);
            bundle.putString(KEY_STATE, state);
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            code = bundle.getString(KEY_CODE);
            state = bundle.getString(KEY_STATE);
        }
    }
}
