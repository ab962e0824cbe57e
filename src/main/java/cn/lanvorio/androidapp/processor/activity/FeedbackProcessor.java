/*
 * Sends the user's feedback text, together with the app version name and the device model, to the
 * app service. It then reports success or a mapped error message to a single listener, which
 * onDestroy clears.
 */
package cn.lanvorio.androidapp.processor.activity;

import cn.lanvorio.androidapp.AppInfo;
import cn.lanvorio.androidapp.data.Error;
import cn.lanvorio.androidapp.data.WehealDataService;
import cn.lanvorio.androidapp.data.model.BaseModel;
import cn.lanvorio.androidapp.processor.BaseProcessor;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FeedbackProcessor extends BaseProcessor {
  private IFeedbackCallback mCallback;

  public interface IFeedbackCallback {
    void onFeedbackSuccess();

    void onFeedbackError(String msg);
  }

  public FeedbackProcessor(IFeedbackCallback callback) {
    mCallback = callback;
  }

  public void onDestroy() {
    mCallback = null;
  }

  public void feedback(String content) {
    WehealDataService.getAppService()
        .advice(content, AppInfo.VERSION_NAME, AppInfo.MODEL, new Callback<BaseModel<Object>>() {
          @Override public void success(BaseModel<Object> objectBaseModel, Response response) {
            // The reply is logged before the listener check, so it is recorded even after
            // onDestroy.
            Error.d(objectBaseModel.getErrorcode(), response.getUrl());
            if (mCallback == null) return;
            int errcode = objectBaseModel.getErrorcode();
            // Only Error.SUCCESS counts as success; any other code is turned into text by
            // Error.getErrMsg.
            if (errcode == Error.SUCCESS) {
              mCallback.onFeedbackSuccess();
            } else mCallback.onFeedbackError(Error.getErrMsg(objectBaseModel.getErrorcode()));
          }

          @Override public void failure(RetrofitError error) {
            // Network and conversion failures arrive here rather than in success.
            Error.d(error);
            if (mCallback == null) return;
            mCallback.onFeedbackError(Error.getErrMsg(error));
          }
        });
  }
}
