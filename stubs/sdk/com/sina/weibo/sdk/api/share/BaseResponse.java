/*
 * Stand-in for the Weibo SDK class com.sina.weibo.sdk.api.share.BaseResponse (the SDK jar is not
 * available). The answer to a share; it travels back to the sharing activity as intent extras.
 */
package com.sina.weibo.sdk.api.share;

import android.os.Bundle;

public class BaseResponse {

    static final String KEY_ERR_CODE = "stub.weibo.answer.errcode";
    private static final String KEY_ERR_MSG = "stub.weibo.answer.errmsg";
    private static final String KEY_TRANSACTION = "stub.weibo.answer.transaction";

    public int errCode;

    public String errMsg;

    public String transaction;

    void toBundle(Bundle bundle) {
        bundle.putInt(KEY_ERR_CODE, errCode);
        bundle.putString(KEY_ERR_MSG, errMsg);
        bundle.putString(KEY_TRANSACTION, transaction);
    }

    void fromBundle(Bundle bundle) {
        errCode = bundle.getInt(KEY_ERR_CODE);
        errMsg = bundle.getString(KEY_ERR_MSG);
        transaction = bundle.getString(KEY_TRANSACTION);
    }
}
