/*
 * socialReg and socialLogin call the WeChat or Weibo endpoint for the given SocialType, and once
 * they have an auth code both continue through getUserInfo. getUserInfo fetches the profile,
 * attaches the auth code, stores the user through updateUser and then reports to its listener.
 * Each public entry point puts its listener in a field that the asynchronous callbacks read later,
 * so a second call before the first completes redirects the first call's results. isLoginCorrect
 * falls back to the saved JSON whenever the in-memory user lacks an auth code.
 */
package cn.lanvorio.androidapp.helper;

import android.content.Context;

import cn.lanvorio.androidapp.data.Error;
import cn.lanvorio.androidapp.data.WehealDataCenter;
import cn.lanvorio.androidapp.data.WehealDataService;
import cn.lanvorio.androidapp.data.model.BaseModel;
import cn.lanvorio.androidapp.data.model.User;
import cn.lanvorio.androidapp.social.SocialType;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.text.NumberFormat;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Holds login state. The current user lives in WehealDataCenter and is saved as JSON under
 * USER_LOGIN in the LANVORIO preferences. initialize must run before isLoginCorrect or updateUser,
 * since both use those preferences.
 */
public class UserHelper {

    /**
     * Created under the class lock in getInstance and reused after that.
     */
    private static UserHelper instance;

    private Context mContext;

    private Gson mGson;

    private SharedPreferencesHelper mSharedPreferencesHelper;

    /**
     * Replaced on each socialReg call and read by the registration callbacks when they fire.
     */
    private SocialRegListener mSocialRegListener;

    /**
     * Replaced on each socialLogin call and read by the login callbacks when they fire.
     */
    private SocialLoginListener mSocialLoginListener;

    /**
     * Replaced by every getUserInfo call, including the internal ones made during social login and
     * registration.
     */
    private UserInfoListener mUserInfoLister;

    private static final String TAG = UserHelper.class.getSimpleName();

    /**
     * Registration success reports the new auth code rather than the user, although getUserInfo
     * has already stored the user by then.
     */
    public interface SocialRegListener {
        public void onSocialRegSuccess(SocialType socialType, String authCode);

        public void onSocialRegError(SocialType socialType, String error);
    }

    /**
     * onNeedBindMobile means the server knows no user for this social account; its token and id
     * match the accessToken and id parameters of socialReg.
     */
    public interface SocialLoginListener {
        public void onSocialLoginSuccess(SocialType socialType, User user);

        public void onNeedBindMobile(SocialType socialType, String accessToken, String uid);

        public void onSocialLoginError(SocialType socialType, String error);
    }

    public interface UserInfoListener {
        public void onGetUserInfoSuccess(User user);

        public void onGetUserInfoError(String error);
    }

    private UserHelper(){
        mGson = new Gson();
    }

    public static UserHelper getInstance(){
        synchronized (UserHelper.class) {
            if (null == instance) {
                instance = new UserHelper();
            }
            return instance;
        }
    }

    public void initialize(Context mContext) {
        this.mContext = mContext;
        this.mSharedPreferencesHelper = new SharedPreferencesHelper(mContext, "LANVORIO");
    }

    /**
     * True when the in-memory user already has an auth code. Otherwise the USER_LOGIN JSON is
     * parsed and set as the current user, even if it also lacks an auth code, and the result
     * depends on that restored user. No saved JSON gives false.
     */
    public boolean isLoginCorrect(){
        if (null == WehealDataCenter.getInstance().getCurrentUser() || TextHelper.isEmpty(WehealDataCenter.getInstance().getCurrentUser().getUser_authcode())) {
            String json = mSharedPreferencesHelper.getString("USER_LOGIN");
            if (!TextHelper.isEmpty(json)) {
                Gson gson = new Gson();
                User user = gson.fromJson(json, User.class);
                WehealDataCenter.getInstance().setCurrentUser(user);
                if(null != WehealDataCenter.getInstance().getCurrentUser() && !TextHelper.isEmpty(WehealDataCenter.getInstance().getCurrentUser().getUser_authcode())){
                    return true;
                }else{
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * On SUCCESS the auth code goes to getUserInfo, and registration succeeds only once the
     * profile fetch and save succeed; any other code goes straight to onSocialRegError.
     */
    private void socialRegWithSuccess(BaseModel<String> baseModel, SocialType socialType){
        int errCode = baseModel.getErrorcode();
        if (errCode == Error.SUCCESS) {
            final String authCode = baseModel.getData();
            WeLog.d(TAG, "authCode received");
            getUserInfo(authCode, new UserInfoListener() {
                @Override
                public void onGetUserInfoSuccess(User user) {
                    if (null != mSocialRegListener) {
                        mSocialRegListener.onSocialRegSuccess(socialType, authCode);
                    }
                }

                @Override
                public void onGetUserInfoError(String error) {
                    if (null != mSocialRegListener) {
                        mSocialRegListener.onSocialRegError(socialType, error);
                    }
                }
            });
        } else {
            if(null != mSocialRegListener) {
                mSocialRegListener.onSocialRegError(socialType, Error.getErrMsg(errCode));
            }
        }
    }

    private void socialRegWithFailure(RetrofitError error, SocialType socialType){
        if (null != mSocialRegListener) {
            mSocialRegListener.onSocialRegError(socialType, Error.getErrMsg(error));
        }
    }

    /**
     * Only WECHAT and WEIBO send a request; any other type returns without calling the listener.
     * The mobile number and secCode are sent together with the social token and id in one call.
     */
    public void socialReg(final SocialType socialType, String accessToken, String id, String mobile, String secCode, SocialRegListener listener) {
        mSocialRegListener = listener;
        if (socialType == SocialType.WECHAT) {
            WehealDataService.getUserService().wechatRegister(mobile, secCode, accessToken, id, new Callback<BaseModel<String>>() {
                @Override
                public void success(BaseModel<String> baseModel, Response response) {
                    Error.d(baseModel.getErrorcode(), response.getUrl());
                    socialRegWithSuccess(baseModel, socialType);
                }

                @Override
                public void failure(RetrofitError error) {
                    Error.d(error);
                    socialRegWithFailure(error, socialType);
                }
            });
        } else if (socialType == SocialType.WEIBO) {
            WehealDataService.getUserService().weiboRegister(mobile, secCode, accessToken, id, new Callback<BaseModel<String>>() {
                @Override
                public void success(BaseModel<String> baseModel, Response response) {
                    Error.d(baseModel.getErrorcode(), response.getUrl());
                    socialRegWithSuccess(baseModel, socialType);
                }

                @Override
                public void failure(RetrofitError error) {
                    Error.d(error);
                    socialRegWithFailure(error, socialType);
                }
            });
        }
    }

    /**
     * Handles three outcomes: SUCCESS with an auth code, USER_NOT_EXIST with the social
     * credentials, and any other code as an error.
     */
    private void socialLoginWithSuccess(BaseModel<Object> baseModel, SocialType socialType){
        int code = baseModel.getErrorcode();
        if(code == Error.SUCCESS){
            String authCode = null;
            // getData is typed Object here, so a non-string payload makes the cast fail; the
            // failure is logged, authCode stays null, and the check below reports UNKNOWN_ERROR.
            try {
                authCode = (String) baseModel.getData();
            } catch (Exception e) {
                WeLog.e(TAG, e.getMessage());
            }
            WeLog.d(TAG, "authCode from wechat login received");
            if (!TextHelper.isEmpty(authCode)) {
                getUserInfo(authCode, new UserInfoListener() {
                    @Override
                    public void onGetUserInfoSuccess(User user) {
                        if (null != mSocialLoginListener) {
                            mSocialLoginListener.onSocialLoginSuccess(socialType, user);
                        }
                    }

                    @Override
                    public void onGetUserInfoError(String error) {
                        if (null != mSocialLoginListener) {
                            mSocialLoginListener.onSocialLoginError(socialType, error);
                        }
                    }
                });
            } else {
                if(null != mSocialLoginListener){
                    mSocialLoginListener.onSocialLoginError(socialType, Error.getErrMsg(Error.UNKNOWN_ERROR));
                }
            }
        }else if(code == Error.USER_NOT_EXIST){
            // the social account is not bound to a mobile number yet
            String uid = null;
            String accessToken = null;
            try{
                // Gson turns an untyped JSON object into a LinkedTreeMap. openid is read first,
                // and uid is used only when openid is absent.
                LinkedTreeMap<String, String> map = (LinkedTreeMap<String, String>) baseModel.getData();
                accessToken = map.get("access_token");
                uid = map.get("openid");
                if (uid == null){
                    // Gson reads untyped JSON numbers as Double, so grouping is turned off before
                    // formatting; for example 1234567890 becomes "1234567890" rather than
                    // "1,234,567,890".
                    NumberFormat nf = NumberFormat.getInstance();
                    nf.setGroupingUsed(false);
                    uid = nf.format(map.get("uid"));
                }
                WeLog.d(TAG, mGson.toJson(map.keySet()));
            }catch (Exception e) {
                WeLog.e(TAG, e.getMessage());
            }
            if(!TextHelper.isEmpty(accessToken, uid)){
                if(null != mSocialLoginListener) {
                    mSocialLoginListener.onNeedBindMobile(socialType, accessToken, uid);
                }
            }else{
                if(null != mSocialLoginListener){
                    mSocialLoginListener.onSocialLoginError(socialType, Error.getErrMsg(Error.UNKNOWN_ERROR));
                }
            }
        }else{
            if(null != mSocialLoginListener){
                mSocialLoginListener.onSocialLoginError(socialType, Error.getErrMsg(code));
            }
        }
    }

    private void socialLoginWithFailure(RetrofitError error, SocialType socialType){
        if (null != mSocialLoginListener) {
            mSocialLoginListener.onSocialLoginError(socialType, Error.getErrMsg(error));
        }
    }

    /**
     * Dispatches like socialReg: only WECHAT and WEIBO send the code to the server, and any other
     * type returns without calling the listener.
     */
    public void socialLogin(final SocialType socialType, String code, SocialLoginListener listener) {
        mSocialLoginListener = listener;
        if (socialType == SocialType.WECHAT) {
            WehealDataService.getUserService().weChatLogin(code, new Callback<BaseModel<Object>>() {
                @Override
                public void success(BaseModel<Object> baseModel, Response response) {
                    Error.d(baseModel.getErrorcode(), response.getUrl());
                    socialLoginWithSuccess(baseModel, socialType);
                }

                @Override
                public void failure(RetrofitError error) {
                    Error.d(error);
                    socialLoginWithFailure(error, socialType);
                }
            });
        } else if (socialType == SocialType.WEIBO) {
            WehealDataService.getUserService().weiboLogin(code, new Callback<BaseModel<Object>>() {
                @Override
                public void success(BaseModel<Object> baseModel, Response response) {
                    Error.d(baseModel.getErrorcode(), response.getUrl());
                    socialLoginWithSuccess(baseModel, socialType);
                }

                @Override
                public void failure(RetrofitError error) {
                    Error.d(error);
                    socialLoginWithFailure(error, socialType);
                }
            });
        }
    }

    /**
     * Results are observed on the main thread. Success needs both a SUCCESS code and a non-null
     * user; an empty payload, an error code or a thrown error all end in onGetUserInfoError.
     */
    public void getUserInfo(final String authCode, UserInfoListener listener) {
        mUserInfoLister = listener;
        WehealDataService.getUserService().getinfo(authCode).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<BaseModel<User>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                String msg = Error.getErrMsg(e);
                onError(msg);
            }

            @Override
            public void onNext(BaseModel<User> baseModel) {
                int errCode = baseModel.getErrorcode();
                if (errCode == Error.SUCCESS) {
                    User user = baseModel.getData();
                    if (null != user) {
                        // The auth code is attached before saving so that the stored JSON carries
                        // it, and isLoginCorrect depends on that field.
                        user.setUser_authcode(authCode);
                        updateUser(user);
                        if (null != mUserInfoLister) {
                            mUserInfoLister.onGetUserInfoSuccess(user);
                        }
                    } else {
                        String msg = Error.getErrMsg(Error.UNKNOWN_ERROR);
                        onError(msg);
                    }
                } else {
                    String msg = Error.getErrMsg(errCode);
                    onError(msg);
                }
            }

            // A private overload, separate from onError(Throwable), that sends every failure to
            // the current mUserInfoLister.
            private void onError(String error) {
                if (null != mUserInfoLister) {
                    mUserInfoLister.onGetUserInfoError(error);
                }
            }
        });
    }

    /**
     * Memory is updated first, then the JSON is written under USER_LOGIN so that isLoginCorrect
     * can restore it when the in-memory user is missing.
     */
    public void updateUser(final User user){
        WehealDataCenter.getInstance().setCurrentUser(user);
        mSharedPreferencesHelper.putString("USER_LOGIN", mGson.toJson(user));
        WeLog.d(TAG, "user updated");
    }
}
