/*
 * Receives results that the SDK routes back to the app. It hands each incoming intent to the
 * shared IWXAPI from WXHandler, which calls onReq or onResp on this activity. A successful auth
 * response yields a code, which goes to WXHandler's callback, and every response closes the
 * activity.
 */
package cn.lanvorio.androidapp.mobile.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.helper.ToastHelper;
import cn.lanvorio.androidapp.helper.WeLog;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
  private static final String TAG = WXEntryActivity.class.getSimpleName();

  private IWXAPI mWXApi;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Uses the static instance, so WXHandler.init must have run first; otherwise handleIntent is
    // called on null.
    mWXApi = WXHandler.mWXApi;
    mWXApi.handleIntent(getIntent(), this);
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replacing the stored intent matters because onResp reads the auth code from the extras of
    // getIntent().
    setIntent(intent);
    mWXApi.handleIntent(intent, this);
  }

  @Override public void onReq(BaseReq baseReq) {
    // No request type is handled
    switch (baseReq.getType()) {
      default:
        break;
    }
  }

  @Override public void onResp(BaseResp baseResp) {
    switch (baseResp.errCode) {
      case BaseResp.ErrCode.ERR_OK:
        SendAuth.Resp resp = new SendAuth.Resp(getIntent().getExtras());
        WeLog.d(TAG, "code = " + resp.code);
        if (WXHandler.mCallback != null) {
          WXHandler.mCallback.onGetWeChatCode(resp.code);
        }
        break;
      case BaseResp.ErrCode.ERR_AUTH_DENIED:
        ToastHelper.toast(this, R.string.activity_login_wechat_auth_error);
        break;
    }
    // Reached for every error code, including codes with no case above, so the activity never
    // stays open after a response.
    finish();
  }
}
