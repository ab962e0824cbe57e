/*
 * Renames the signed-in user. update sends only the user_name field through the user service's
 * Observable update call and reports success or a mapped error message to one listener, which
 * onDestroy clears.
 */
package cn.lanvorio.androidapp.processor.activity;

import cn.lanvorio.androidapp.data.Error;
import cn.lanvorio.androidapp.data.WehealDataCenter;
import cn.lanvorio.androidapp.data.WehealDataService;
import cn.lanvorio.androidapp.data.model.BaseModel;
import cn.lanvorio.androidapp.data.model.User;
import cn.lanvorio.androidapp.helper.WeLog;
import cn.lanvorio.androidapp.processor.BaseProcessor;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class ModifyProcessor extends BaseProcessor {
  private static final String TAG = ModifyProcessor.class.getSimpleName();

  private IModifyCallback mCallback;

  public interface IModifyCallback {
    void onModifySuccess();

    void onModifyError(String msg);
  }

  public ModifyProcessor(IModifyCallback callback) {
    mCallback = callback;
  }

  public void update(final String userName) {
    String authCode = WehealDataCenter.getInstance().getCurrentUser().getUser_authcode();
    // Every other optional argument is passed as null, so the name is the only field supplied.
    WehealDataService.getUserService()
        .update("user_name", authCode, userName, null, null, null, null, null, null, null, null)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<BaseModel<User>>() {
          // Left empty because the single result is handled in onNext.
          @Override public void onCompleted() {

          }

          @Override public void onError(Throwable e) {
            if (mCallback == null) return;
            mCallback.onModifyError(Error.getErrMsg(e));
          }

          @Override public void onNext(BaseModel<User> model) {
            if (mCallback == null) return;
            int errcode = model.getErrorcode();
            WeLog.d(TAG, errcode);
            if (errcode == Error.SUCCESS) {
              // Stores the name that was sent, not a value read from the model's data, and only on
              // the current-user object; unlike ClipPortionProcessor, it makes no
              // UserHelper.updateUser call.
              WehealDataCenter.getInstance().getCurrentUser().setUser_name(userName);
              mCallback.onModifySuccess();
            } else {
              mCallback.onModifyError(Error.getErrMsg(errcode));
            }
          }
        });
  }

  public void onDestroy() {
    mCallback = null;
  }
}
