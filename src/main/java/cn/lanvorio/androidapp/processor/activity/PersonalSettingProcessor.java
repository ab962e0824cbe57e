/*
 * Binds or unbinds a Weibo or WeChat account for the current user by sending a user update whose
 * type string names the action. On success, the subscriber flips the matching flag on the same
 * User object it read from WehealDataCenter, passes that object to UserHelper.updateUser, and only
 * then notifies IPersonalSettingCallback. That way a listener reading the user sees the new state.
 * Results are observed on the Android main thread and each one is guarded by a null check on
 * mCallback.
 */
package cn.lanvorio.androidapp.processor.activity;

import cn.lanvorio.androidapp.data.Error;
import cn.lanvorio.androidapp.data.WehealDataCenter;
import cn.lanvorio.androidapp.data.WehealDataService;
import cn.lanvorio.androidapp.data.model.BaseModel;
import cn.lanvorio.androidapp.data.model.User;
import cn.lanvorio.androidapp.helper.UserHelper;
import cn.lanvorio.androidapp.processor.BaseProcessor;
import cn.lanvorio.androidapp.social.SocialType;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class PersonalSettingProcessor extends BaseProcessor {

    /**
     * Set only by the constructor; nothing here clears it, so it stays set for the processor's
     * lifetime.
     */
    private IPersonalSettingCallback mCallback;

    public interface IPersonalSettingCallback {

        void onUnbindSocialSuccess(SocialType type);

        void onUnbindSocialError(String message);

        void onBindSocialSuccess(SocialType type);

        void onBindSocialError(String message);
    }

    public PersonalSettingProcessor(IPersonalSettingCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Only WEIBO and WECHAT map to an update type; for any other SocialType, updateType stays null
     * and is sent as is.
     */
    public void unbindSocial(final SocialType type) {
        String updateType = null;
        if (type == SocialType.WEIBO) {
            updateType = "unbind_weibo";
        } else if (type == SocialType.WECHAT) {
            updateType = "unbind_wechat";
        }

        // Kept final so onNext can change this exact instance. getCurrentUser is dereferenced
        // immediately, so a current user must exist before calling.
        final User user = WehealDataCenter.getInstance().getCurrentUser();
        WehealDataService.getUserService().update(updateType, user.getUser_authcode(), null, null,
                null, null, null, null, null, null, null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<BaseModel<User>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (mCallback != null) {
                            mCallback.onUnbindSocialError(Error.getErrMsg(e));
                        }
                    }

                    @Override
                    public void onNext(BaseModel<User> model) {
                        if (mCallback != null) {
                            int errCode = model.getErrorcode();

                            // The local flag is cleared (false) only after the server confirms. On
                            // an error code the user object is left untouched and only the error
                            // message is reported.
                            if (errCode == Error.SUCCESS) {
                                if (type == SocialType.WECHAT) {
                                    user.setUser_unionid(false);
                                } else if (type == SocialType.WEIBO) {
                                    user.setWeibo_uid(false);
                                }
                                // Runs before onUnbindSocialSuccess so the stored user already
                                // reflects the unbinding when the listener reacts.
                                UserHelper.getInstance().updateUser(user);

                                mCallback.onUnbindSocialSuccess(type);
                            } else {
                                mCallback.onUnbindSocialError(Error.getErrMsg(errCode));
                            }
                        }
                    }
                });
    }

    /**
     * The code travels in the slot for its platform and the other stays null. For example, WEIBO
     * with code "x" sends update("bind_weibo", authcode, seven nulls, null, "x"), and WECHAT puts
     * "x" in the tenth slot instead.
     */
    public void bindSocial(final SocialType type, String code) {
        String weibo_code = null;
        String wechat_code = null;
        String updateType = null;
        if (type == SocialType.WEIBO) {
            updateType = "bind_weibo";
            weibo_code = code;
        } else if (type == SocialType.WECHAT) {
            wechat_code = code;
            updateType = "bind_wechat";
        }

        final User user = WehealDataCenter.getInstance().getCurrentUser();
        WehealDataService.getUserService().update(updateType, user.getUser_authcode(), null, null,
                null, null, null, null, null, wechat_code, weibo_code)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<BaseModel<User>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (mCallback != null) {
                            mCallback.onBindSocialError(Error.getErrMsg(e));
                        }
                    }

                    @Override
                    public void onNext(BaseModel<User> model) {
                        if (mCallback != null) {
                            int errCode = model.getErrorcode();

                            // Mirror of unbindSocial: the flag is set to true and the user is
                            // updated before onBindSocialSuccess fires.
                            if (errCode == Error.SUCCESS) {
                                if (type == SocialType.WECHAT) {
                                    user.setUser_unionid(true);
                                } else if (type == SocialType.WEIBO) {
                                    user.setWeibo_uid(true);
                                }
                                UserHelper.getInstance().updateUser(user);

                                mCallback.onBindSocialSuccess(type);
                            } else {
                                mCallback.onBindSocialError(Error.getErrMsg(errCode));
                            }
                        }
                    }
                });
    }

}
