/*
 * Stand-in for the WeChat SDK class com.tencent.mm.sdk.modelbase.BaseResp (the SDK jar is not
 * available). An answer of the "WeChat app" with its error code; it travels to the app's
 * WXEntryActivity as intent extras (toBundle / fromBundle).
 */
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_AUTH_DENIED = -4;
    }

    public static final String KEY_TYPE = "stub.wechat.answer.type";
    private static final String KEY_ERR_CODE = "stub.wechat.answer.errcode";
    private static final String KEY_ERR_STR = "stub.wechat.answer.errstr";
    private static final String KEY_TRANSACTION = "stub.wechat.answer.transaction";

    public int errCode;

    public String errStr;

    public String transaction;

    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt(KEY_TYPE, getType());
        bundle.putInt(KEY_ERR_CODE, errCode);
        bundle.putString(KEY_ERR_STR, errStr);
        bundle.putString(KEY_TRANSACTION, transaction);
    }

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt(KEY_ERR_CODE);
        errStr = bundle.getString(KEY_ERR_STR);
        transaction = bundle.getString(KEY_TRANSACTION);
    }
}
