/*
 * Asks the app service for the latest release through a Retrofit callback and tells an
 * ISystemSettingCallback whether an update is needed. checkUpdate sends the request only when a
 * version name is given. The success handler checks the response error code, then compares the
 * current version with the server's using isToUpdate. onDestroy clears the callback, and both
 * handlers check for null before reporting.
 */
package cn.lanvorio.androidapp.processor.fragment;

import cn.lanvorio.androidapp.data.Error;
import cn.lanvorio.androidapp.data.WehealDataService;
import cn.lanvorio.androidapp.data.model.AppUpdate;
import cn.lanvorio.androidapp.data.model.BaseModel;
import cn.lanvorio.androidapp.helper.TextHelper;
import cn.lanvorio.androidapp.helper.WeLog;
import cn.lanvorio.androidapp.processor.BaseProcessor;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SystemSettingProcessor extends BaseProcessor {
    public final static String TAG = SystemSettingProcessor.class.getSimpleName();
    private ISystemSettingCallback mCallback;

    public interface ISystemSettingCallback {
        void onUpdateNeeded(String updateUrl, String updateDesc);

        void onUpdateNotNeeded();

        void onCheckUpdateError(String error);
    }

    public SystemSettingProcessor(ISystemSettingCallback iCallBack) {
        this.mCallback = iCallBack;
    }


    public void checkUpdate(final String versionName) {
        // With a null version name no request is made and no callback method is called.
        if(versionName!=null){
            WehealDataService.getAppService().update(new Callback<BaseModel<AppUpdate>>() {

                @Override
                public void success(BaseModel<AppUpdate> appUpdate, Response response) {
                    // Logs the error code and request URL first, even when the callback is already
                    // gone.
                    Error.d(TAG, appUpdate.getErrorcode(), response.getUrl());
                    if (mCallback != null) {
                        if (appUpdate.getErrorcode() == Error.SUCCESS) {
                            // A successful response with no data counts as no update needed.
                            if (appUpdate.getData() != null && isToUpdate(versionName, appUpdate.getData().getApp_version())) {
                                mCallback.onUpdateNeeded(appUpdate.getData().getApp_url(), appUpdate.getData().getApp_desc());
                            } else {
                                mCallback.onUpdateNotNeeded();
                            }
                        } else {
                            mCallback.onCheckUpdateError(Error.getErrMsg(appUpdate.getErrorcode()));
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Error.d(TAG, error);
                    if (mCallback != null) {
                        mCallback.onCheckUpdateError(Error.getErrMsg(error));
                    }
                }
            });
        }
    }

    /**
     * Compares dot-separated numeric parts from left to right; the first differing part decides.
     * Example: "1.2.3" against "1.10" is true because 2 < 10. A part that is not a number, such as
     * "0-beta", ends the comparison with false (no update).
     */
    private boolean isToUpdate(String curVersionName, String newVersionName) {
        WeLog.d(TAG,newVersionName+"  "+curVersionName);
        if (TextHelper.isEmpty(newVersionName) || TextHelper.isEmpty(curVersionName)) {
            return false;
        } else {
            // split takes a regular expression, so the dot must be escaped; an unescaped dot would
            // match every character.
            String[] curVersions = curVersionName.split("\\.");
            String[] newVersions = newVersionName.split("\\.");

            try {
                // Only the parts both strings have are compared numerically.
                for (int i = 0; i < Math.min(curVersions.length, newVersions.length); i++) {
                    int curPart = Integer.parseInt(curVersions[i]);
                    int newPart = Integer.parseInt(newVersions[i]);
                    if (curPart < newPart) {
                        return true;
                    }
                    // A higher component on the current side means it is already newer
                    if (curPart > newPart) {
                        return false;
                    }
                }
            } catch (NumberFormatException e) {
                return false;
            }
            WeLog.d(TAG,"length =  "+newVersions.length+"  "+curVersions.length);
            // When the shared parts are equal, the longer new version wins: current "1.2" against
            // new "1.2.1" gives true, "1.2.1" against "1.2" gives false, and "1.2" against "1.2.0"
            // also gives true.
            return newVersions.length > curVersions.length;
        }
    }

    /**
     * With the callback nulled, a response that arrives later is only logged.
     */
    public void onDestroy() {
        mCallback = null;
    }
}
