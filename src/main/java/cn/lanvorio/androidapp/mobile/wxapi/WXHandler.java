/*
 * Holds the process-wide SDK handle and one login callback as static fields; init creates and
 * registers the handle and must run before WXEntryActivity starts.
 */
package cn.lanvorio.androidapp.mobile.wxapi;

import android.content.Context;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXHandler {
  public static IWXAPI mWXApi;
  public static WXCallback mCallback;

  public interface WXCallback {
    void onGetWeChatCode(String code);
  }

  public static void init(Context context) {
    mWXApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", false);
    mWXApi.registerApp("YOUR_WECHAT_APP_ID");
  }

  public static void setCallback(WXCallback callback) {
    mCallback = callback;
  }
}
