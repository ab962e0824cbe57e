/*
 * Keeps one notification that tells which project is under therapy, taking the project id from the
 * "LANVORIO" preferences under CURRENT_UNDER_PROJECT_ID. initialize must run before show or
 * dismiss, since both use the context, builder and manager it sets up. mShown makes show post only
 * once until dismiss cancels the notification, so repeated calls do not rebuild it.
 */
package cn.lanvorio.androidapp.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.NotificationCompat;

import cn.lanvorio.androidapp.AppConfig;
import cn.lanvorio.androidapp.activity.ControlActivity;
import cn.lanvorio.androidapp.dao.DaoHelper;
import cn.lanvorio.androidapp.dao.ProjectDao;
import cn.lanvorio.androidapp.data.model.Project;
import cn.lanvorio.androidapp.mobile.R;

public class ProjectUnderNotificationHelper{

    private static final String TAG = ProjectUnderNotificationHelper.class.getSimpleName();

    private static ProjectUnderNotificationHelper instance;

    private ProjectUnderNotificationHelper() {
    }

    public static ProjectUnderNotificationHelper getInstance(){
        if(instance == null){
            instance = new ProjectUnderNotificationHelper();
        }
        return instance;
    }

    private Context mContext;

    private NotificationCompat.Builder mBuilder;

    private NotificationManager mNotificationManager;

    private Notification mNotification;

    /**
     * True between a posted notification and dismiss; show returns early while it is set.
     */
    private boolean mShown;

    private SharedPreferencesHelper mSharedPreferencesHelper;

    public void initialize(Context context) {
        WeLog.d(TAG, "initialize");
        mContext = context;
        mSharedPreferencesHelper = new SharedPreferencesHelper(context, "LANVORIO");

        mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);

        mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void show() {
        if (mShown) return;

        // -2 is the default given for an absent key and means nothing is shown. -1 shows the
        // notification with the control screen's title as the name, and any other id is looked up
        // in the project table.
        long id = mSharedPreferencesHelper.getLong("CURRENT_UNDER_PROJECT_ID", -2l);

        String name = mContext.getResources().getString(R.string.title_activity_control);
        String content = mContext.getResources().getString(cn.lanvorio.androidapp.R.string.service_control_notification_content_title);

        if (id != -2l) {

            if(id != -1l) {
                Project project = DaoHelper.getInstance().getSession().getProjectDao().queryBuilder()
                        .where(ProjectDao.Properties.Project_id.eq(id))
                        .unique();

                if (project != null) {
                    // An id with no matching project keeps the default name.
                    name = project.getProject_name();
                }
            }

            mBuilder.setContentTitle(content);
            mBuilder.setContentText(name);

            Intent intent = new Intent(mContext, ControlActivity.class);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and updates its
            // extras, so each posted notification opens ControlActivity.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(pendingIntent);

            mNotification = mBuilder.build();

            // The id must match the id cancelled in dismiss.
            mNotificationManager.notify(AppConfig.Client.PROJECT_UNDER_NOTIFY_ID, mNotification);

            mShown = true;
        }
    }

    public void dismiss() {
        if (mShown) {
            mNotificationManager.cancel(AppConfig.Client.PROJECT_UNDER_NOTIFY_ID);
            mShown = false;
        }
    }


}
