/*
 * Runs project video downloads one at a time as a foreground service. Each start intent queues a
 * MultiVideoDownloadAsyncTask for its project: mDownloadTaskKeyList keeps the queue order and
 * mDownloadTaskMap looks tasks up by project id, so the two must hold the same ids. nextDownload
 * starts the task at the head of the list. Success, error or a pause removes a task and calls
 * nextDownload again, and an empty queue drops the foreground state. State changes go out as
 * broadcasts carrying the project id, and finish or error notifications go through a
 * NotificationReceiver registered for the service's lifetime.
 */
package cn.lanvorio.androidapp.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.util.LongSparseArray;
import android.support.v7.app.NotificationCompat;

import cn.lanvorio.androidapp.AppConfig;
import cn.lanvorio.androidapp.activity.OfflineCacheActivity;
import cn.lanvorio.androidapp.data.model.Project;
import cn.lanvorio.androidapp.helper.DimenHelper;
import cn.lanvorio.androidapp.helper.WeLog;
import cn.lanvorio.androidapp.mobile.R;
import cn.lanvorio.androidapp.receiver.NotificationReceiver;
import cn.lanvorio.androidapp.task.MultiVideoDownloadAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class ProjectDownloadService extends Service {
    // Action
    public static final String ACTION_START_DOWNLOAD = "cn.lanvorio.androidapp.service." +
            ".ACTION_PROJECT_START_DOWNLOAD";
    public static final String ACTION_GET_STOP = "cn.lanvorio.androidapp.service." +
            ".ACTION_PROJECT_GET_STOP";
    public static final String ACTION_GET_PAUSE = "cn.lanvorio.androidapp.service." +
            ".ACTION_PROJECT_GET_PAUSE";

    // Data key
    public static final String DATA_PROJECT_KEY = "DATA_PROJECT_KEY";

    private static final String TAG = ProjectDownloadService.class.getSimpleName();

    /**
     * One builder is reused for every update, so a title, text or progress set earlier persists
     * until it is overwritten.
     */
    private NotificationCompat.Builder mBuilder;
    private Notification mNotification;
    private NotificationReceiver mNotificationReceiver;

    // 下载Video List和Thread Map
    private List<Long> mDownloadTaskKeyList = new ArrayList<>();
    /**
     * Keyed by project id, and meant to hold exactly the ids in mDownloadTaskKeyList.
     * isDownloading, nextDownload and pause call get on it without a null check.
     */
    private LongSparseArray<MultiVideoDownloadAsyncTask> mDownloadTaskMap = new
            LongSparseArray<>();

    @Override
    public void onCreate() {
        super.onCreate();
        WeLog.d(TAG, "onCreate");
        mBuilder = new NotificationCompat.Builder(getApplicationContext());
        mBuilder
                .setSmallIcon(R.mipmap.ic_launcher);

        Intent notificationIntent = new Intent(getApplicationContext(), OfflineCacheActivity.class);
        // With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent is
        // reused and updated. Tapping the download notification therefore opens the offline cache
        // screen.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);

        // Register Notification Broadcast Receiver
        mNotificationReceiver = new NotificationReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NotificationReceiver.ACTION_PROJECT_DOWNLOAD_ERROR);
        intentFilter.addAction(NotificationReceiver.ACTION_PROJECT_DOWNLOAD_SUCCESS);
        // Registered only for the two project-download actions, so the error and success
        // broadcasts sent below appear as notifications while the service lives. onDestroy must
        // unregister it.
        registerReceiver(mNotificationReceiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is skipped, which happens when the system restarts a sticky service
        // without redelivering an intent.
        if (intent != null) {
            switch (intent.getAction()) {
                case ACTION_START_DOWNLOAD:
                    final Project project = (Project) intent.getSerializableExtra(DATA_PROJECT_KEY);
                    if (project != null) {
                        // A fresh task is built for every start request, since an AsyncTask can
                        // execute only once. If the project is already queued, this new task is
                        // discarded without running.
                        MultiVideoDownloadAsyncTask downloadAsyncTask = new
                                MultiVideoDownloadAsyncTask(getApplicationContext(), project, new
                                MultiVideoDownloadAsyncTask.IDownloadListener() {
                                    @Override
                                    public void onGetContentLength(MultiVideoDownloadAsyncTask self, int contentLength) {
                                        WeLog.d(TAG, "onGetContentLength = " + contentLength);
                                    }

                                    @Override
                                    public void onProgressUpdate(MultiVideoDownloadAsyncTask self, int contentLength, int completedSize) {
                                        // The bar is determinate: for example, contentLength 200
                                        // and completedSize 50 fill a quarter of it. The text
                                        // formats the completed size and then the total size
                                        // through DimenHelper.toMB.
                                        mBuilder.setProgress(contentLength, completedSize, false);
                                        mBuilder.setContentText(String.format(
                                                getResources().getString(cn.lanvorio.androidapp.R.string
                                                        .project_download_service_under_progress),
                                                DimenHelper.toMB(completedSize), DimenHelper
                                                .toMB(contentLength)));
                                        buildNotification();
                                        // Listeners of this action receive the project id, the
                                        // total length and the completed size, all under fixed
                                        // extra keys.
                                        Intent intent = new Intent("cn.lanvorio.androidapp.VIDEO_DOWNLOAD_PROGRESS");
                                        intent.putExtra("DATA_ID_KEY", self
                                                .getProjectID());
                                        intent.putExtra("DATA_MAX_KEY",
                                                contentLength);
                                        intent.putExtra("DATA_PROGRESS_KEY",
                                                completedSize);
                                        sendBroadcast(intent);
                                    }

                                    @Override
                                    public void onCancel(MultiVideoDownloadAsyncTask self) {
                                        sendToOffline("cn.lanvorio.androidapp.VIDEO_DOWNLOAD_PAUSE", self.getProjectID());
                                    }

                                    @Override
                                    public void onError(MultiVideoDownloadAsyncTask self) {
                                        WeLog.d(TAG, "onError");
                                        // pause cancels this task, removes it from the queue and
                                        // starts the next one, all before the error notification
                                        // is broadcast.
                                        pause(self.getProjectID());
                                        //发出错误通知
                                        Intent intent = NotificationReceiver.createIntent(NotificationReceiver.ACTION_PROJECT_DOWNLOAD_ERROR, self.getProjectName(), getString(cn.lanvorio.androidapp.R.string.project_download_service_error));
                                        sendBroadcast(intent);
                                    }

                                    @Override
                                    public void onSuccess(MultiVideoDownloadAsyncTask self) {
                                        WeLog.d(TAG, "onFinished = ");
                                        // The id is boxed with Long.valueOf so that
                                        // List.remove(Object) removes the id, rather than treating
                                        // the value as an index.
                                        mDownloadTaskKeyList.remove(Long.valueOf(self.getProjectID()));
                                        mDownloadTaskMap.remove(self.getProjectID());
                                        //更新Offline view，显示下载完成的视频
                                        sendToOffline("cn.lanvorio.androidapp.VIDEO_DOWNLOAD_FINISH", self.getProjectID());
                                        //发出完成通知
                                        Intent intent = NotificationReceiver.createIntent(NotificationReceiver.ACTION_PROJECT_DOWNLOAD_SUCCESS, self.getProjectName(), getString(cn.lanvorio.androidapp.R.string.project_download_service_success));
                                        sendBroadcast(intent);

                                        // The finished project is already out of the list, so the
                                        // new head, if any, is started. With an empty queue, the
                                        // foreground notification is removed instead.
                                        nextDownload();
                                    }
                                });
                        // indexOfKey is negative when the project is not queued yet. A second
                        // start request for a project that is already queued acts as a toggle and
                        // pauses it.
                        if (mDownloadTaskMap.indexOfKey(project.getProject_id()) < 0) {
                            mDownloadTaskKeyList.add(Long.valueOf(project.getProject_id()));
                            mDownloadTaskMap.put(project.getProject_id(), downloadAsyncTask);

                            if (!isDownloading()) {
                                // 当前没有下载线程在执行，立即开启第一个下载进程
                                nextDownload();
                            } else {
                                // 当前有下载线程在执行，此线程等待执行
                                sendToOffline("cn.lanvorio.androidapp.VIDEO_DOWNLOAD_WAIT", project.getProject_id());
                            }
                        } else {
                            // 下载列表中已经包含此视频，暂停下载该视频
                            pause(project.getProject_id());
                        }
                    }
                    break;
                case ACTION_GET_STOP:
                    // Every task is cancelled with interruption and both queues are emptied. The
                    // service then stops itself, which leads to onDestroy.
                    for (int i = 0; i < mDownloadTaskMap.size(); i++) {
                        MultiVideoDownloadAsyncTask downloadAsyncTask = mDownloadTaskMap
                                .valueAt(i);
                        downloadAsyncTask.cancel(true);
                    }
                    mDownloadTaskMap.clear();
                    mDownloadTaskKeyList.clear();
                    stopForeground(true);
                    stopSelf();
                    break;
                case ACTION_GET_PAUSE:
                    // Nothing is cancelled here. Each queued task's state is rebroadcast: START
                    // for a task reporting itself running, and WAIT for the rest.
                    for (int i = 0; i < mDownloadTaskMap.size(); i++) {
                        MultiVideoDownloadAsyncTask downloadAsyncTask = mDownloadTaskMap
                                .valueAt(i);
                        if (!downloadAsyncTask.isRunning()) {
                            sendToOffline("cn.lanvorio.androidapp.VIDEO_DOWNLOAD_WAIT", downloadAsyncTask.getProjectID());
                        } else {
                            sendToOffline("cn.lanvorio.androidapp.VIDEO_DOWNLOAD_START", downloadAsyncTask.getProjectID());
                        }
                    }
                    break;
            }
        }
        // Service's default return value is sticky on modern targets, so the system may restart
        // the service later with a null intent, which is handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @return true:存在下载线程，正在执行    false:所有线程都未在执行
     * 判断当前所有下载线程的状态
     */
    private boolean isDownloading() {
        // Checks every queued task, not only the head, and returns true if any of them reports
        // itself running.
        boolean isDownloading = false;
        for (Long key : mDownloadTaskKeyList) {
            MultiVideoDownloadAsyncTask downloadAsyncTask = mDownloadTaskMap.get(key.longValue());
            if (downloadAsyncTask.isRunning()) {
                isDownloading = true;
            }
        }
        return isDownloading;
    }

    private void nextDownload() {
        // Only the head of the list is considered. If it is already running, nothing changes, so
        // calling this during a download has no effect.
        if (mDownloadTaskKeyList.size() > 0 && mDownloadTaskMap.size() > 0) {
            MultiVideoDownloadAsyncTask downloadAsyncTask = mDownloadTaskMap.get(mDownloadTaskKeyList.get(0).longValue());
            if (!downloadAsyncTask.isRunning()) {
                // An indeterminate bar with the project name is shown until the task's first
                // progress update replaces it.
                mBuilder.setProgress(1, 0, true);
                mBuilder.setContentTitle(downloadAsyncTask.getProjectName());
                mBuilder.setContentText(getString(cn.lanvorio.androidapp.R.string.project_download_service_wait_for_start));
                buildNotification();
                sendToOffline("cn.lanvorio.androidapp.VIDEO_DOWNLOAD_START", downloadAsyncTask.getProjectID());
                // An AsyncTask can be executed once. Finished and paused tasks are removed from
                // both collections, so the head that reaches this line is one that has not been
                // started.
                downloadAsyncTask.execute();
            }
        } else {
            stopForeground(true);
        }
    }

    private void pause(long projectID) {
        // 取消此下载，并且从下载列表中删除
        mDownloadTaskKeyList.remove(Long.valueOf(projectID));
        // The id has already been removed from the list before nextDownload runs, so the next head
        // is a different project. get relies on the id still being in the map.
        mDownloadTaskMap.get(projectID).cancel(true);
        mDownloadTaskMap.remove(projectID);
        // 发出暂停消息
        sendToOffline("cn.lanvorio.androidapp.VIDEO_DOWNLOAD_PAUSE", projectID);
        //开始下一个任务
        nextDownload();
    }

    /**
     * Rebuilt from the shared builder, so the notification reflects whatever progress and text
     * were last set.
     */
    private void buildNotification() {
        //刷新进度条
        mNotification = mBuilder.build();
        // Always the same id, so each call replaces the same foreground notification instead of
        // adding a new one.
        startForeground(AppConfig.Client.PROJECT_DOWNLOAD_NOTIFY_ID, mNotification);
    }

    /**
     * Every state broadcast carries the project id as a long under the same DATA_ID_KEY extra.
     */
    private void sendToOffline(String action, long id) {
        Intent intent = new Intent(action);
        intent.putExtra("DATA_ID_KEY", id);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        // Pairs with the registration in onCreate; without it the receiver would remain registered
        // after the service is gone.
        unregisterReceiver(mNotificationReceiver);
        super.onDestroy();
    }
}
