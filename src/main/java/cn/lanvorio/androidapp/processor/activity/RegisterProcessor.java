/*
 * Drives the registration and mobile-verification steps. They request a code for a mobile number,
 * check that code, register through a social account via UserHelper, bind a mobile to the
 * logged-in user, and test whether a number is already registered. Each method sends one request
 * and answers through its own success/error pair on IRegisterCallback. Code endpoints use Retrofit
 * Callbacks, while user endpoints use Rx observables observed on the Android main thread. The
 * methods share only mCallback, which onDestroy clears so that late responses are dropped; the
 * order of the steps is left to the caller.
 */
package cn.lanvorio.androidapp.processor.activity;

import cn.lanvorio.androidapp.data.Error;
import cn.lanvorio.androidapp.data.WehealDataCenter;
import cn.lanvorio.androidapp.data.WehealDataService;
import cn.lanvorio.androidapp.data.model.BaseModel;
import cn.lanvorio.androidapp.data.model.CodeGet;
import cn.lanvorio.androidapp.data.model.User;
import cn.lanvorio.androidapp.helper.UserHelper;
import cn.lanvorio.androidapp.helper.WeLog;
import cn.lanvorio.androidapp.processor.BaseProcessor;
import cn.lanvorio.androidapp.social.SocialType;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class RegisterProcessor extends BaseProcessor {

    private static final String TAG = RegisterProcessor.class.getSimpleName();

    /**
     * The only shared state; every response handler tests it before reporting.
     */
    private IRegisterCallback mCallback;

    public interface IRegisterCallback {
        void onSendGetCodeSuccess();

        void onSendGetCodeError(String message);

        void onCheckCodeSuccess();

        void onCheckCodeError(String message);

        void onSocialRegSuccess();

        void onSocialRegError(String message);

        void onBindMobileSuccess();

        void onBindMobileError(String message);

        void onCheckMobileSuccess(boolean isRegistered);

        void onCheckMobileError(String message);
    }

    public RegisterProcessor(IRegisterCallback callback) {
        this.mCallback = callback;
    }

    /**
     * The type is passed through unchanged. For types other than 4 the auth code is sent as null;
     * for type 4 a current user must exist, since it is dereferenced directly.
     */
    public void getCode(int type, String mobile) {
        String authCode = null;

        // code type 4 is requested on behalf of the logged-in user
        if (type == 4) {
            authCode = WehealDataCenter.getInstance().getCurrentUser().getUser_authcode();
        }

        WehealDataService.getCodeService().getCode(authCode, mobile, type, new Callback<BaseModel<CodeGet>>() {
            @Override
            public void success(BaseModel<CodeGet> model, Response response) {
                WeLog.d(TAG, model.getErrorcode() + " with url = " + response.getUrl());

                if (mCallback != null) {
                    if (model.getErrorcode() == Error.SUCCESS) {
                        mCallback.onSendGetCodeSuccess();
                    } else {
                        mCallback.onSendGetCodeError(Error.getErrMsg(model.getErrorcode()));
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // The failure is logged with its URL before being mapped to a message for the
                // listener.
                WeLog.d(TAG, error.getMessage() + " with " + error.getUrl());

                if (mCallback != null) {
                    mCallback.onSendGetCodeError(Error.getErrMsg(error));
                }
            }
        });
    }

    /**
     * Note the parameter order: checkCode takes (mobile, code, type) but the service is called
     * with (code, mobile, type).
     */
    public void checkCode(String mobile, String code, int type) {
        WehealDataService.getCodeService().checkCode(code, mobile, type, new Callback<BaseModel<Object>>() {
            @Override
            public void success(BaseModel<Object> model, Response response) {
                WeLog.d(TAG, model.getErrorcode() + " with url = " + response.getUrl());

                if (mCallback != null) {
                    if (model.getErrorcode() == Error.SUCCESS) {
                        mCallback.onCheckCodeSuccess();
                    } else {
                        mCallback.onCheckCodeError(Error.getErrMsg(model.getErrorcode()));
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                WeLog.e(TAG, error.getMessage() + " with " + error.getUrl());

                if (mCallback != null) {
                    mCallback.onCheckCodeError(Error.getErrMsg(error));
                }
            }
        });
    }

    /**
     * Delegates the whole registration to UserHelper; the type and auth code it returns on success
     * are dropped, and the listener only learns that it worked.
     */
    public void socialReg(SocialType type, String accessToken, String inviter,
                          String user_tel, String user_captcha) {

        UserHelper.getInstance().socialReg(type, accessToken, inviter, user_tel, user_captcha,
                new UserHelper.SocialRegListener() {
                    @Override
                    public void onSocialRegSuccess(SocialType type, String authCode) {
                        if (mCallback != null) {
                            mCallback.onSocialRegSuccess();
                        }
                    }

                    @Override
                    public void onSocialRegError(SocialType type, String message) {
                        if (mCallback != null) {
                            mCallback.onSocialRegError(message);
                        }
                    }
                });
    }

    /**
     * Sends "bind_user_tel" with originMobile, mobile and code in the seventh to ninth slots. It
     * requires a current user. Unlike the social bindings, the local User is not changed on
     * success.
     */
    public void bindMobile(String originMobile, String mobile, String code) {
        User user = WehealDataCenter.getInstance().getCurrentUser();

        WehealDataService.getUserService().update("bind_user_tel", user.getUser_authcode(),
                null, null, null, null, originMobile, mobile, code, null, null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<BaseModel<User>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (mCallback != null) {
                            mCallback.onBindMobileError(Error.getErrMsg(e));
                        }
                    }

                    @Override
                    public void onNext(BaseModel<User> model) {
                        if (mCallback != null) {
                            int errCode = model.getErrorcode();

                            if (errCode == Error.SUCCESS) {
                                mCallback.onBindMobileSuccess();
                            } else {
                                mCallback.onBindMobileError(Error.getErrMsg(errCode));
                            }
                        }
                    }
                });
    }

    /**
     * Three outcomes from one request: a free number, an already registered number (both reported
     * as success), or an error.
     */
    public void checkTel(String mobile) {
        WehealDataService.getUserService().checkTel(mobile).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<BaseModel<Object>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (mCallback != null) {
                            mCallback.onCheckMobileError(Error.getErrMsg(e));
                        }
                    }

                    @Override
                    public void onNext(BaseModel<Object> model) {
                        if (mCallback != null) {
                            int errCode = model.getErrorcode();

                            if (errCode == Error.SUCCESS) {
                                // SUCCESS is reported as isRegistered = false, e.g. checking a
                                // number the server doesn't know leads to
                                // onCheckMobileSuccess(false).
                                mCallback.onCheckMobileSuccess(false);
                            } else if (errCode == Error.USER_EXIST) {
                                // the mobile number is already registered
                                mCallback.onCheckMobileSuccess(true);
                            } else {
                                mCallback.onCheckMobileError(Error.getErrMsg(errCode));
                            }
                        }
                    }
                });
    }

    /**
     * Detaches the listener; requests already sent still finish but report nothing.
     */
    public void onDestroy() {
        this.mCallback = null;
    }

}
