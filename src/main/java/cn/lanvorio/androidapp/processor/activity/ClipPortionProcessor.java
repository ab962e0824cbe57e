/*
 * Uploads a cropped bitmap as the user's head image. uploadImage writes the bitmap to the cache on
 * a new thread, wraps that cache file as a TypedFile and posts it through the user service. On
 * success the returned head value is copied into the current user and saved through UserHelper
 * before onUploadSuccess runs. Call setContext and init first, because init creates the cache.
 */
package cn.lanvorio.androidapp.processor.activity;

import android.graphics.Bitmap;

import cn.lanvorio.androidapp.data.Error;
import cn.lanvorio.androidapp.data.WehealCache;
import cn.lanvorio.androidapp.data.WehealDataCenter;
import cn.lanvorio.androidapp.data.WehealDataService;
import cn.lanvorio.androidapp.data.model.BaseModel;
import cn.lanvorio.androidapp.data.model.User;
import cn.lanvorio.androidapp.helper.UserHelper;
import cn.lanvorio.androidapp.helper.WeLog;
import cn.lanvorio.androidapp.processor.BaseProcessor;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class ClipPortionProcessor extends BaseProcessor {
  private static final String TAG = ClipPortionProcessor.class.getSimpleName();

  private IClipPortionCallback mCallback;
  private WehealCache mCache;

  public interface IClipPortionCallback {
    void onUploadSuccess();

    void onUploadError(String msg);
  }

  public ClipPortionProcessor(IClipPortionCallback callback) {
    mCallback = callback;
  }

  @Override public void init() {
    super.init();
    // Without this call mCache stays null and uploadImage fails on its first line.
    mCache = WehealCache.get(mContext, "data-cache");
  }

  public void uploadImage(final Bitmap bitmap, final String file) {
    new Thread(new Runnable() {
      @Override public void run() {

        // The same key and suffix go to put and to both file calls, so the upload reads the file
        // just written under "portion".
        mCache.put("portion", bitmap, getSuffix(file));
        TypedFile typedFile = new TypedFile("image/*", mCache.file("portion", getSuffix(file)));
        WeLog.d(TAG, mCache.file("portion", getSuffix(file)).getAbsolutePath());

        WehealDataService.getUserService().uploadPortion("user_head",
            WehealDataCenter.getInstance().getCurrentUser().getUser_authcode(), typedFile,
            new Callback<BaseModel<User>>() {
              @Override
              public void success(BaseModel<User> userBaseModel, Response response) {
                Error.d(userBaseModel.getErrorcode(), response.getUrl());
                // Returns before touching the user, so a success that arrives after onDestroy does
                // not update the stored head.
                if (mCallback == null) return;
                int errcode = userBaseModel.getErrorcode();
                if (errcode == Error.SUCCESS) {
                  WeLog.d(TAG, userBaseModel.getData().getUser_head());
                  User user = WehealDataCenter.getInstance().getCurrentUser();
                  user.setUser_head(userBaseModel.getData().getUser_head());
                  UserHelper.getInstance().updateUser(user);
                  mCallback.onUploadSuccess();
                } else {
                  mCallback.onUploadError(Error.getErrMsg(errcode));
                }
              }

              @Override public void failure(RetrofitError error) {
                Error.d(error);
                if (mCallback == null) return;
                mCallback.onUploadError(Error.getErrMsg(error));
              }
            });
      }
    }).start();
  }

  /**
   * Returns the extension with its dot, for example "crop.png" gives ".png"; a name with no dot
   * gives lastIndexOf -1, and substring then throws.
   */
  private String getSuffix(String file) {
    return file.substring(file.lastIndexOf("."));
  }

  public void onDestroy() {
    mCallback = null;
  }
}
