/*
 * Turns broadcasts that carry a title and a message into system notifications. createIntent packs
 * the two strings under fixed extra keys, and onReceive reads them back through getNotification
 * and posts a notification with the launcher icon. Every non-empty action is handled the same way,
 * whatever its value. Each posted notification takes a fresh id, so earlier ones stay in the tray.
 */
package cn.lanvorio.androidapp.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.NotificationCompat;

import cn.lanvorio.androidapp.AppConfig;
import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.helper.TextHelper;
import cn.lanvorio.androidapp.helper.WeLog;

public class NotificationReceiver extends BroadcastReceiver {
    public static final String ACTION_PROJECT_DOWNLOAD_SUCCESS = "cn.lanvorio.androidapp.MESSAGE_PROJECT_DOWNLOAD_SUCCESS";
    public static final String ACTION_PROJECT_DOWNLOAD_ERROR = "cn.lanvorio.androidapp.MESSAGE_PROJECT_DOWNLOAD_ERROR";

    public static final String ACTION_APP_DOWNLOAD_SUCCESS = "cn.lanvorio.androidapp.MESSAGE_APP_DOWNLOAD_SUCCESS";
    public static final String ACTION_APP_DOWNLOAD_ERROR = "cn.lanvorio.androidapp.MESSAGE_APP_DOWNLOAD_ERROR";

    public static final String DATA_TILE_KEY = "TILE_KEY";
    public static final String DATA_MESSAGE_KEY = "MESSAGE_KEY";
    public static final String DATA_FILE_PATH_KEY = "FILE_PATH_KEY";

    @Override
    public void onReceive(Context context, Intent intent) {
        WeLog.d("onReceive", "onReceive");
        // A null intent, or one without an action, posts nothing.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (TextHelper.isEmpty(action)) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = getNotification(intent, context);
        switch (action) {
            case ACTION_PROJECT_DOWNLOAD_SUCCESS:

                break;
            case ACTION_PROJECT_DOWNLOAD_ERROR:

                break;
        }
        // The id is read and then the shared static counter is advanced. Successive notifications
        // therefore get different ids and do not replace one another.
        notificationManager.notify(AppConfig.Client.MESSAGE_NOTIFY_ID ++, notification);
    }

    /**
     * Senders build the broadcast here so the extra keys match what getNotification reads. The
     * caller still has to send it, and only actions this receiver is registered for will reach it.
     */
    public static Intent createIntent(String action, String title, String message) {
        Intent intent = new Intent(action);
        intent.putExtra(DATA_TILE_KEY, title);
        intent.putExtra(DATA_MESSAGE_KEY, message);
        return intent;
    }

    /**
     * If the title or message extra is missing, getStringExtra returns null, so the notification
     * shows no text for it rather than failing.
     */
    private Notification getNotification(Intent intent, Context context) {
        return new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(intent.getStringExtra(DATA_TILE_KEY))
                .setContentText(intent.getStringExtra(DATA_MESSAGE_KEY))
                .build();
    }


}
