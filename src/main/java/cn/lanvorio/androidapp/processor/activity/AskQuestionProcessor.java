/*
 * Publishes a question for the signed-in user and reports the outcome to one listener. publish
 * reads the current user's auth code and posts the title and privacy flag through the question
 * service. Error.SUCCESS becomes onPublishSuccess; any other code or a network failure becomes
 * onPublishError with a message from Error.getErrMsg. onDestroy drops the listener so that late
 * replies are ignored.
 */
package cn.lanvorio.androidapp.processor.activity;

import cn.lanvorio.androidapp.data.Error;
import cn.lanvorio.androidapp.data.WehealDataCenter;
import cn.lanvorio.androidapp.data.WehealDataService;
import cn.lanvorio.androidapp.data.model.BaseModel;
import cn.lanvorio.androidapp.helper.WeLog;
import cn.lanvorio.androidapp.processor.BaseProcessor;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AskQuestionProcessor extends BaseProcessor {
  private static final String TAG = AskQuestionProcessor.class.getSimpleName();

  private IAskQuestionCallback mCallback;

  public interface IAskQuestionCallback {
    void onPublishSuccess();

    void onPublishError(String msg);
  }

  public AskQuestionProcessor(IAskQuestionCallback callback) {
    mCallback = callback;
  }

  public void publish(String title, int isPrivate) {
    // Requires a signed-in user, since the result of getCurrentUser is dereferenced without a
    // check.
    String authCode = WehealDataCenter.getInstance().getCurrentUser().getUser_authcode();
    WehealDataService.getQuestionService()
        .add(title, isPrivate, authCode, new Callback<BaseModel<Object>>() {
          @Override public void success(BaseModel<Object> baseModel, Response response) {
            WeLog.d(TAG, "ErrorCode: " + baseModel.getErrorcode());
            // The code is logged before this check, so it is recorded even after onDestroy.
            if (mCallback != null) {
              if (baseModel.getErrorcode() == Error.SUCCESS) {
                mCallback.onPublishSuccess();
              } else {
                mCallback.onPublishError(Error.getErrMsg(baseModel.getErrorcode()));
              }
            }
          }

          @Override public void failure(RetrofitError error) {
            WeLog.d(TAG, error.getMessage());
            if (mCallback != null) mCallback.onPublishError(Error.getErrMsg(error));
          }
        });
  }

  public void onDestroy() {
    mCallback = null;
  }
}
