/*
 * Wraps three password-related server requests and reports each outcome through one success/error
 * pair on IPasswordSettingCallback. setPassword registers a mobile account and then needs a second
 * request, UserHelper.getUserInfo, to turn the returned auth code into a User. losspwd resets a
 * password with a verification code through a Retrofit Callback. setPasswordProperty sends a
 * "user_password" update for the logged-in user through an Rx observable. Every result path checks
 * mCallback for null first, so once onDestroy has run, late responses are dropped.
 */
package cn.lanvorio.androidapp.processor.activity;

import cn.lanvorio.androidapp.data.Error;
import cn.lanvorio.androidapp.data.WehealDataCenter;
import cn.lanvorio.androidapp.data.WehealDataService;
import cn.lanvorio.androidapp.data.model.BaseModel;
import cn.lanvorio.androidapp.data.model.User;
import cn.lanvorio.androidapp.helper.TextHelper;
import cn.lanvorio.androidapp.helper.UserHelper;
import cn.lanvorio.androidapp.helper.WeLog;
import cn.lanvorio.androidapp.processor.BaseProcessor;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class PasswordSettingProcessor extends BaseProcessor {

    private static final String TAG = PasswordSettingProcessor.class.getSimpleName();

    /**
     * Receiver of every result. It is set once in the constructor and cleared by onDestroy, which
     * is why each callback below re-checks it.
     */
    private IPasswordSettingCallback mCallback;

    /**
     * onSetPwdSuccess carries a User only when called from setPassword; losspwd and
     * setPasswordProperty pass null, so implementations must accept a null user.
     */
    public interface IPasswordSettingCallback {
        void onSetPwdSuccess(User user);

        void onSetPwdError(String message);
    }

    public PasswordSettingProcessor(IPasswordSettingCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Result arrives in two stages: mobileRegister must report Error.SUCCESS with a non-empty auth
     * code, and only then is the user fetched and handed to onSetPwdSuccess. Any failure along the
     * way ends in onSetPwdError.
     */
    public void setPassword(final String mobile, String pwd, String cPwd, String seccode) {
        WehealDataService.getUserService().mobileRegister(mobile, pwd, cPwd, seccode, new Callback<BaseModel<String>>() {
            @Override
            public void success(BaseModel<String> model, Response response) {
                WeLog.d(TAG, model.getErrorcode() + "");

                if (mCallback != null) {
                    if (model.getErrorcode() == Error.SUCCESS) {
                        String authCode = model.getData();

                        // A SUCCESS code without an auth code can't produce a User, so it is
                        // reported as UNKNOWN_ERROR instead of success.
                        if (!TextHelper.isEmpty(authCode)) {
                            UserHelper.getInstance().getUserInfo(authCode, new UserHelper.UserInfoListener() {
                                @Override
                                public void onGetUserInfoSuccess(User user) {
                                    // Checked again because the user-info request finishes later,
                                    // possibly after onDestroy has cleared the callback.
                                    if (mCallback != null) {
                                        mCallback.onSetPwdSuccess(user);
                                    }
                                }

                                @Override
                                public void onGetUserInfoError(String message) {
                                    if (mCallback != null) {
                                        mCallback.onSetPwdError(message);
                                    }
                                }
                            });
                        } else {
                            mCallback.onSetPwdError(Error.getErrMsg(Error.UNKNOWN_ERROR));
                        }
                    } else {
                        // Server-side rejections are turned into text by Error.getErrMsg from the
                        // numeric code; transport failures below use the RetrofitError overload
                        // instead.
                        mCallback.onSetPwdError(Error.getErrMsg(model.getErrorcode()));
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (mCallback != null) {
                    mCallback.onSetPwdError(Error.getErrMsg(error));
                }
            }
        });
    }

    /**
     * Only the error code of the response is used; its data is ignored.
     */
    public void losspwd(final String mobile, String pwd, String code) {
        WehealDataService.getUserService().losspwd(mobile, pwd, code, new Callback<BaseModel<Object>>() {
            @Override
            public void success(BaseModel<Object> model, Response response) {
                WeLog.d(TAG, model.getErrorcode() + "");

                if (mCallback != null) {
                    if (model.getErrorcode() == Error.SUCCESS) {
                        // The reset endpoint's payload is not turned into a User, hence null.
                        mCallback.onSetPwdSuccess(null);
                    } else {
                        mCallback.onSetPwdError(Error.getErrMsg(model.getErrorcode()));
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (mCallback != null) {
                    mCallback.onSetPwdError(Error.getErrMsg(error));
                }
            }
        });
    }

    /**
     * Runs only when UserHelper reports a correct login; otherwise it answers at once with
     * CLIENT_LOGIN_ERROR and sends no request.
     */
    public void setPasswordProperty(String pwd, String repwd) {
        if (UserHelper.getInstance().isLoginCorrect()) {
            String authCode = WehealDataCenter.getInstance().getCurrentUser().getUser_authcode();

            // Positional update arguments: the type "user_password" and the auth code, then pwd
            // and repwd in the fifth and sixth slots. The fourth slot, which
            // ResetPasswordProcessor fills with the old password, stays null here. observeOn makes
            // onNext and onError run on the Android main thread.
            WehealDataService.getUserService().update("user_password", authCode, null, null,
                    pwd, repwd, null, null, null, null, null)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<BaseModel<User>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            if (mCallback != null) {
                                mCallback.onSetPwdError(Error.getErrMsg(e));
                            }
                        }

                        @Override
                        public void onNext(BaseModel<User> model) {
                            if (mCallback != null) {
                                // Only Error.SUCCESS counts as success; any other code becomes
                                // onSetPwdError with its mapped message.
                                int errCode = model.getErrorcode();

                                if (errCode == Error.SUCCESS) {
                                    mCallback.onSetPwdSuccess(null);
                                } else {
                                    mCallback.onSetPwdError(Error.getErrMsg(errCode));
                                }
                            }
                        }
                    });
        } else {
            if (mCallback != null) {
                mCallback.onSetPwdError(Error.getErrMsg(Error.CLIENT_LOGIN_ERROR));
            }
        }
    }

    /**
     * Call when the owning screen goes away; pending requests still complete but their results are
     * discarded.
     */
    public void onDestroy() {
        mCallback = null;
    }
}
