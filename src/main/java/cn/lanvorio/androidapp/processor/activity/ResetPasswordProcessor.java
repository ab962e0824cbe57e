/*
 * Changes the logged-in user's password by sending a "user_password" update that carries the old,
 * new and confirmed passwords. The outcome is reported through IResetPasswordCallback on the
 * Android main thread. onDestroy clears the callback, so a response arriving after it is dropped.
 */
package cn.lanvorio.androidapp.processor.activity;

import cn.lanvorio.androidapp.data.Error;
import cn.lanvorio.androidapp.data.WehealDataCenter;
import cn.lanvorio.androidapp.data.WehealDataService;
import cn.lanvorio.androidapp.data.model.BaseModel;
import cn.lanvorio.androidapp.data.model.User;
import cn.lanvorio.androidapp.processor.BaseProcessor;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class ResetPasswordProcessor extends BaseProcessor {

    private IResetPasswordCallback mCallback;

    public interface IResetPasswordCallback {
        void onResetSuccess();
        void onResetError(String message);
    }

    public ResetPasswordProcessor(IResetPasswordCallback callback) {
        this.mCallback = callback;
    }

    public void onDestroy() {
        mCallback = null;
    }

    /**
     * Requires a current user, since its auth code is read directly; no login check is made here.
     * The old password goes in the fourth slot, and the new and confirmed passwords in the fifth
     * and sixth.
     */
    public void reset(String oldPwd, String newPwd, String confirmNewPwd) {
        User user = WehealDataCenter.getInstance().getCurrentUser();

        WehealDataService.getUserService().update("user_password", user.getUser_authcode(),
                null, oldPwd, newPwd, confirmNewPwd, null, null, null, null, null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<BaseModel<User>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (mCallback != null) {
                            mCallback.onResetError(Error.getErrMsg(e));
                        }
                    }

                    @Override
                    public void onNext(BaseModel<User> model) {
                        if (mCallback != null) {
                            int errorCode = model.getErrorcode();

                            // Only Error.SUCCESS counts; any other code is turned into text by
                            // Error.getErrMsg and sent to onResetError.
                            if (errorCode == Error.SUCCESS) {
                                mCallback.onResetSuccess();
                            } else {
                                mCallback.onResetError(Error.getErrMsg(errorCode));
                            }
                        }
                    }
                });
    }

}
