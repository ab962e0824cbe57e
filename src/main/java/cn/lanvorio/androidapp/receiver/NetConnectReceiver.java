/*
 * Reacts to connectivity-change broadcasts. Whenever the network is reported available, it may
 * start a data sync, based on a last-sync timestamp kept in shared preferences. For a logged-in
 * user, it also refreshes that user's info from the server. When the network is unavailable, it
 * only logs. A rejected authcode is the only failure the user sees, as a toast.
 */
package cn.lanvorio.androidapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import cn.lanvorio.androidapp.AppConfig;
import cn.lanvorio.androidapp.data.Error;
import cn.lanvorio.androidapp.data.WehealDataCenter;
import cn.lanvorio.androidapp.data.model.User;
import cn.lanvorio.androidapp.helper.NetworkHelper;
import cn.lanvorio.androidapp.helper.SharedPreferencesHelper;
import cn.lanvorio.androidapp.helper.SyncHelper;
import cn.lanvorio.androidapp.helper.ToastHelper;
import cn.lanvorio.androidapp.helper.UserHelper;
import cn.lanvorio.androidapp.helper.WeLog;

public class NetConnectReceiver extends BroadcastReceiver {
    private static final String TAG = NetConnectReceiver.class.getSimpleName();

    private SharedPreferencesHelper mSharedPreferencesHelper;

    public NetConnectReceiver() {
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The preferences helper is created on the first broadcast and kept in the field, so later
        // broadcasts delivered to this same receiver instance reuse it.
        if (mSharedPreferencesHelper == null) {
            mSharedPreferencesHelper = new SharedPreferencesHelper(context, "LANVORIO");
        }
        String action = intent.getAction();
        // Any other action that reaches this receiver is ignored. The timestamp and login checks
        // below run only for connectivity changes.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // 监听网络连接状态更改
            WeLog.d(TAG, "Network Changed");
            if (NetworkHelper.isNetworkAvailable(context)) {
                // 当前网络有效
                WeLog.d(TAG, "Network available");

                // 判断上次同步数据的时间
                long lastSyncTime = mSharedPreferencesHelper.getLong("LAST_SYNC_TIME", -1L);
                // A value of -1 means no sync has been recorded. SYNC_TIME_GAP is 30 minutes, so a
                // sync 31 minutes ago triggers a new sync.
                if (lastSyncTime == -1L || System.currentTimeMillis() - lastSyncTime > AppConfig.Client.SYNC_TIME_GAP) {
                    // 上次数据同步时间超过30分钟，重新同步
                    SyncHelper.getInstance().sync(null);
                }

                // 首页个人信息的同步
                if (UserHelper.getInstance().isLoginCorrect()) {
                    // The request uses the authcode of the current user held by the data center.
                    // The success callback is empty, so nothing here acts on the returned user.
                    UserHelper.getInstance().getUserInfo(WehealDataCenter.getInstance().getCurrentUser().getUser_authcode(), new UserHelper.UserInfoListener() {
                        @Override
                        public void onGetUserInfoSuccess(User user) {

                        }

                        @Override
                        public void onGetUserInfoError(String errMsg) {
                            // Only the error whose message matches the invalid-authcode text is
                            // shown as a toast. Any other error message is dropped without
                            // feedback.
                            if (Error.getErrMsg(Error.INVALID_AUTHCODE).equals(errMsg)) {
                                ToastHelper.toast(context, errMsg);
                            }
                        }
                    });
                }

            } else {
                // 当前网络无效
                WeLog.d(TAG, "Network unavailable");
            }
        }
    }
}
