/*
 * Signs a user in by phone and password or through a social provider and reports the result to one
 * ILoginCallback. mobileLogin makes two requests in sequence: login returns an auth code in its
 * data field, then UserHelper.getUserInfo fetches the User for that code, and only that second
 * step yields onLoginSuccess. socialLogin hands the whole exchange to UserHelper and relays its
 * three outcomes. onDestroy clears the listener so that later replies are dropped.
 */
package cn.lanvorio.androidapp.processor.activity;

import cn.lanvorio.androidapp.data.Error;
import cn.lanvorio.androidapp.data.WehealDataService;
import cn.lanvorio.androidapp.data.model.BaseModel;
import cn.lanvorio.androidapp.data.model.User;
import cn.lanvorio.androidapp.helper.UserHelper;
import cn.lanvorio.androidapp.helper.WeLog;
import cn.lanvorio.androidapp.processor.BaseProcessor;
import cn.lanvorio.androidapp.social.SocialType;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginProcessor extends BaseProcessor {
  private static final String TAG = LoginProcessor.class.getSimpleName();

  private ILoginCallback mCallback;

  public interface ILoginCallback {
    void onLoginSuccess(User user);

    void onLoginError(String msg);

    void onNeedBindMobile(SocialType socialType, String token, String openId);
  }

  public LoginProcessor(ILoginCallback callback) {
    mCallback = callback;
  }

  public void mobileLogin(String phone, String password) {
    WehealDataService.getUserService().login(phone, password, new Callback<BaseModel<String>>() {
      @Override public void success(BaseModel<String> baseModel, Response response) {
        WeLog.d(TAG, baseModel.getErrorcode() + "");
        if (mCallback == null) return;
        int errcode = baseModel.getErrorcode();
        if (errcode == Error.SUCCESS) {
          String authCode = baseModel.getData();
          WeLog.d(TAG, "authCode = " + authCode);
          // The listener is checked again inside because this second request can finish after
          // onDestroy has cleared it.
          UserHelper.getInstance().getUserInfo(authCode, new UserHelper.UserInfoListener() {
            @Override public void onGetUserInfoSuccess(User user) {
              if (mCallback != null) mCallback.onLoginSuccess(user);
            }

            @Override public void onGetUserInfoError(String errMsg) {
              if (mCallback != null) mCallback.onLoginError(errMsg);
            }
          });
        } else {
          // A non-success code from login skips the user-info request entirely.
          if (mCallback != null) mCallback.onLoginError(Error.getErrMsg(errcode));
        }
      }

      @Override public void failure(RetrofitError error) {
        WeLog.e(TAG, error.getMessage() + " with " + error.getUrl());
        if (mCallback == null) return;
        mCallback.onLoginError(Error.getErrMsg(error));
      }
    });
  }

  public void onDestroy() {
    mCallback = null;
  }

  public void socialLogin(SocialType socialType, String code) {
    // The listener's own socialType argument is what gets relayed, not the parameter passed in
    // here.
    UserHelper.getInstance().socialLogin(socialType, code, new UserHelper.SocialLoginListener() {
      @Override public void onSocialLoginSuccess(SocialType socialType, User user) {
        if (mCallback != null) mCallback.onLoginSuccess(user);
      }

      @Override public void onSocialLoginError(SocialType socialType, String errMsg) {
        if (mCallback != null) mCallback.onLoginError(errMsg);
      }

      // The auth code arrives in the token parameter of ILoginCallback.onNeedBindMobile, together
      // with the openId, so the caller receives both values for binding a mobile number.
      @Override public void onNeedBindMobile(SocialType socialType, String authCode, String openId) {
        if (mCallback != null) mCallback.onNeedBindMobile(socialType, authCode, openId);
      }
    });
  }
}
