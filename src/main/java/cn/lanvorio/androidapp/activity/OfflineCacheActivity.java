/*
 * Lists every stored Project as a row in a vertical wrapper and marks each row as downloaded or
 * not by checking the video cache for each acupoint video of the project. Tapping the control on a
 * row that is not yet downloaded starts ProjectDownloadService with that project. Rows are kept in
 * mViewMap by project id, so the nested receiver can find the row named in an incoming broadcast
 * and update its icon, progress bar and message. initData ends by sending the service a GET_PAUSE
 * action. The clear menu item empties the cache, drops all rows and rebuilds them through
 * initData.
 */
package cn.lanvorio.androidapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.dao.DaoHelper;
import cn.lanvorio.androidapp.data.WehealCache;
import cn.lanvorio.androidapp.data.model.Acupoint;
import cn.lanvorio.androidapp.data.model.Project;
import cn.lanvorio.androidapp.data.model.ProjectPeriod;
import cn.lanvorio.androidapp.helper.DimenHelper;
import cn.lanvorio.androidapp.helper.NetworkHelper;
import cn.lanvorio.androidapp.helper.WeLog;
import cn.lanvorio.androidapp.service.ProjectDownloadService;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

public class OfflineCacheActivity extends BaseActivity {
    private LinearLayout mWrapper;
    /**
     * Maps each project id to its inflated row. It is filled in initData, emptied before a rebuild
     * and read by getView, so it must always match the children of mWrapper.
     */
    private LongSparseArray<View> mViewMap = new LongSparseArray<>();
    /**
     * Inner, non-static class, so the receiver can call getView and reach mViewMap of this
     * activity.
     */
    private VideoDownloadActionReceiver mReceiver;
    private static final String TAG = OfflineCacheActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivity(R.string.title_activity_offline_cache, true,
                R.layout.activity_offline_cache);
        // initView must run first, because initData adds rows to mWrapper, which initView looks
        // up. The receiver is also already registered when initData starts the service at its end.
        initView();
        initData();
    }

    private void initView() {
        mWrapper = (LinearLayout) findViewById(R.id.activity_offline_cache_wrapper);
        // Registered here and unregistered in onDestroy; the two calls must stay paired. The
        // filter lists all six actions that onReceive handles.
        mReceiver = new VideoDownloadActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(VideoDownloadActionReceiver.ACTION_FINISH_DOWNLOAD);
        filter.addAction(VideoDownloadActionReceiver.ACTION_PROGRESS_CHANGE);
        filter.addAction(VideoDownloadActionReceiver.ACTION_START_DOWNLOAD);
        filter.addAction(VideoDownloadActionReceiver.ACTION_PAUSE_DOWNLOAD);
        filter.addAction(VideoDownloadActionReceiver.ACTION_WAIT_DOWNLOAD);
        filter.addAction(VideoDownloadActionReceiver.ACTION_ERROR_DOWNLOAD);
        registerReceiver(mReceiver, filter);
    }

    private void initData() {
        List<Project> list = DaoHelper.getInstance().getSession().getProjectDao().queryBuilder().list();
        for (final Project project : list) {
            // With a null parent the item root's layout attributes are not applied; addView then
            // gives the row the wrapper's default layout params.
            View convertView = LayoutInflater.from(this).inflate(R.layout.view_item_activity_offline_cache, null);
            ViewHolder holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.activity_offline_cache_item_icon_iv);
            holder.title = (TextView) convertView.findViewById(R.id.activity_offline_cache_item_title_tv);
            holder.control = (ImageView) convertView.findViewById(R.id.activity_offline_cache_control_iv);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.activity_offline_cache_progress);
            holder.msg = (TextView) convertView.findViewById(R.id.activity_offline_cache_item_msg_tv);
            // The holder is stored as the tag so the receiver can reach the child views from the
            // row alone.
            convertView.setTag(holder);
            ImageLoader.getInstance().displayImage(project.getProject_image(), holder.icon);
            holder.title.setText(project.getProject_name());
            // Rows that are not fully cached keep a clickable control. Finished rows hide the
            // progress bar and make the control INVISIBLE, so it still takes up space.
            if (!isFinishDownload(project)) {
                holder.control.setVisibility(View.VISIBLE);
                holder.msg.setText(R.string.title_activity_offline_cache_not_download);
                holder.control.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a network the tap does nothing and shows no message.
                        if (NetworkHelper.isNetworkAvailable(OfflineCacheActivity.this)) {
                            Intent intent = new Intent(OfflineCacheActivity.this, ProjectDownloadService.class);
                            intent.setAction("cn.lanvorio.androidapp.service..ACTION_PROJECT_START_DOWNLOAD");
                            // The whole Project object goes into the intent, so the service
                            // receives the same periods and acupoints checked here.
                            intent.putExtra("DATA_PROJECT_KEY", project);
                            startService(intent);
                        }
                    }
                });
            } else {
                holder.progressBar.setVisibility(View.GONE);
                holder.control.setVisibility(View.INVISIBLE);
                holder.msg.setText(R.string.title_activity_offline_cache_download_finish);
            }
            // If two projects share an id, both rows are shown but only the later one stays
            // reachable through the map.
            mViewMap.put(project.getProject_id(), convertView);
            mWrapper.addView(convertView);

        }
        // Sent only after every row exists, so any status broadcast that follows can find its row
        // in mViewMap.
        Intent intent = new Intent(this, ProjectDownloadService.class);
        intent.setAction("cn.lanvorio.androidapp.service..ACTION_PROJECT_GET_PAUSE");
        startService(intent);
    }

    /**
     * Returns null for an id with no row, and onReceive checks for that.
     */
    private View getView(long id) {
        return mViewMap.get(id);
    }

    /**
     * Starts at true and turns false only when cache.file returns null for some acupoint video. A
     * project with no periods or no acupoints counts as finished. Example: with two periods where
     * the second video of the first is missing, the result is false. The break leaves only the
     * inner loop, and later periods cannot set the result back to true.
     */
    private boolean isFinishDownload(Project project) {
        boolean isFinished = true;
        List<ProjectPeriod> periodList = project.getProject_detail();
        if (periodList != null && periodList.size() > 0) {
            for (ProjectPeriod period : periodList) {
                List<Acupoint> acupointList = period.getAcupoint();
                if (acupointList != null && acupointList.size() > 0) {
                    for (Acupoint acupoint : acupointList) {
                        WehealCache cache = WehealCache.get(this, "acupoint-video-cache");
                        File file = cache.file(acupoint.getAcupoint_video(), ".mp4");
                        if (file == null) {
                            isFinished = false;
                            break;
                        }
                    }
                }
            }
        }

        return isFinished;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in initView; it runs once per activity instance.
        unregisterReceiver(mReceiver);
    }

    class ViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView msg;
        public ImageView control;
        public ProgressBar progressBar;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_offline_cache, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_activity_offline_cache_clear:
                new AlertDialog.Builder(OfflineCacheActivity.this)
                        .setTitle(R.string.activity_offline_cache_delete_dialog_title)
                        .setPositiveButton(R.string.activity_offline_cache_delete_dialog_positive_title, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Clears the same named cache that isFinishDownload reads, so
                                // every rebuilt row shows as not downloaded.
                                WehealCache cache = WehealCache.get(OfflineCacheActivity.this, "acupoint-video-cache");
                                cache.clear();
                                // The map and wrapper are emptied before initData; otherwise rows
                                // would appear twice and the map would keep removed views.
                                // initData also sends GET_PAUSE again.
                                mViewMap.clear();
                                mWrapper.removeAllViews();
                                initData();
                            }
                        })
                        .setNegativeButton(R.string.activity_offline_cache_delete_dialog_negative_title, null)
                        .show();
                break;
        }

        // The result of super is returned even after the clear item has been handled.
        return super.onOptionsItemSelected(item);
    }

    public class VideoDownloadActionReceiver extends BroadcastReceiver {
        public static final String ACTION_FINISH_DOWNLOAD = "cn.lanvorio.androidapp.VIDEO_DOWNLOAD_FINISH";
        public static final String ACTION_PROGRESS_CHANGE = "cn.lanvorio.androidapp.VIDEO_DOWNLOAD_PROGRESS";
        public static final String ACTION_START_DOWNLOAD = "cn.lanvorio.androidapp.VIDEO_DOWNLOAD_START";
        public static final String ACTION_PAUSE_DOWNLOAD = "cn.lanvorio.androidapp.VIDEO_DOWNLOAD_PAUSE";
        public static final String ACTION_WAIT_DOWNLOAD = "cn.lanvorio.androidapp.VIDEO_DOWNLOAD_WAIT";
        public static final String ACTION_ERROR_DOWNLOAD = "cn.lanvorio.androidapp.VIDEO_DOWNLOAD_ERROR";
        public static final String DATA_MAX_KEY = "DATA_MAX_KEY";
        public static final String DATA_PROGRESS_KEY = "DATA_PROGRESS_KEY";
        public static final String DATA_ID_KEY = "DATA_ID_KEY";
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts without an id get -1 and are only logged; no row changes.
            long id = intent.getLongExtra(DATA_ID_KEY, -1);
            WeLog.d(TAG, action);
            if (id != -1) {
                View view = getView(id);
                if (view != null) {
                    ViewHolder holder = (ViewHolder) view.getTag();
                    switch (action) {
                        // Error and pause share one reset: the download icon comes back, the bar
                        // is hidden and the message shows not downloaded.
                        case ACTION_ERROR_DOWNLOAD:
                        case ACTION_PAUSE_DOWNLOAD:
                            WeLog.d(TAG, "ACTION_PAUSE_DOWNLOAD");
                            holder.control.setImageResource(R.drawable.activity_offline_cache_download_icon);
                            holder.progressBar.setVisibility(View.GONE);
                            holder.msg.setText(R.string.title_activity_offline_cache_not_download);
                            break;
                        case ACTION_FINISH_DOWNLOAD:
                            WeLog.d(TAG,"ACTION_FINISH_DOWNLOAD");
                            holder.progressBar.setVisibility(View.GONE);
                            holder.msg.setText(R.string.title_activity_offline_cache_download_finish);
                            // Unlike finished rows built in initData, which use INVISIBLE, this
                            // uses GONE, so the control takes no space.
                            holder.control.setVisibility(View.GONE);
                            break;
                        case ACTION_PROGRESS_CHANGE:
                            // Both extras default to 100, so a broadcast without them shows a full
                            // bar. Example: max 200 and progress 50 gives a quarter-filled bar.
                            int max = intent.getIntExtra(DATA_MAX_KEY, 100);
                            int progress = intent.getIntExtra(DATA_PROGRESS_KEY, 100);
                            // Only the first progress update after a hidden bar switches the icon
                            // to pause and shows the bar; later updates just move it.
                            if (holder.progressBar.getVisibility() == View.GONE) {
                                holder.control.setImageResource(R.drawable.activity_offline_cache_pause_icon);
                                holder.progressBar.setVisibility(View.VISIBLE);
                            }
                            holder.progressBar.setIndeterminate(false);
                            holder.progressBar.setMax(max);
                            holder.progressBar.setProgress(progress);
                            // Both numbers pass through DimenHelper.toMB before the MB suffix is
                            // added.
                            holder.msg.setText(DimenHelper.toMB(progress) + "MB / " + DimenHelper.toMB(max) + "MB");
                            break;
                        case ACTION_START_DOWNLOAD:
                            holder.control.setImageResource(R.drawable.activity_offline_cache_pause_icon);
                            holder.progressBar.setVisibility(View.VISIBLE);
                            // Indeterminate because the total size is not yet known, which is also
                            // why the message shows ? for the total.
                            holder.progressBar.setIndeterminate(true);
                            holder.msg.setText("0MB / ?MB");
                            break;
                        case ACTION_WAIT_DOWNLOAD:
                            // Waiting changes the icon and message but leaves the bar's visibility
                            // as it was.
                            holder.control.setImageResource(R.drawable.activity_offline_cache_pause_icon);
                            holder.msg.setText("0MB / 排队中");
                            break;
                        default:
                            break;

                    }
                }
            }
        }
    }
}
