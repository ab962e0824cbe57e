/*
 * Shows one physiotherapy project passed in the intent as a serializable Project. It lists the
 * project's periods with their acupoints, a heating hint and video tiles, and lets the user
 * favourite the project or start it on the control screen. onCreate reads the project, initialize
 * prepares the bundled finger-test video and fills the header, and createUI builds one block per
 * period that has acupoints. createUI also records each such period's day-range label and project
 * index in two parallel lists, which feed the start dialog in onClick; a favourite's stored day is
 * instead mapped to a period with the same day arithmetic. Video tiles play cached files or
 * download one video at a time through mDownloadTask, whose progress views are shared fields
 * cleared in onDestroy, while favourites are MyProject rows per user and project whose changes are
 * also queued as ProjectOperations and synced.
 */
package cn.lanvorio.androidapp.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import cn.lanvorio.androidapp.AppConfig;
import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.dao.DaoHelper;
import cn.lanvorio.androidapp.dao.MyProjectDao;
import cn.lanvorio.androidapp.dao.ProjectDao;
import cn.lanvorio.androidapp.data.WehealCache;
import cn.lanvorio.androidapp.data.WehealDataCenter;
import cn.lanvorio.androidapp.data.model.Acupoint;
import cn.lanvorio.androidapp.data.model.MyProject;
import cn.lanvorio.androidapp.data.model.Project;
import cn.lanvorio.androidapp.data.model.ProjectOperation;
import cn.lanvorio.androidapp.data.model.ProjectPeriod;
import cn.lanvorio.androidapp.helper.ReflectHelper;
import cn.lanvorio.androidapp.helper.SharedPreferencesHelper;
import cn.lanvorio.androidapp.helper.SyncHelper;
import cn.lanvorio.androidapp.helper.ToastHelper;
import cn.lanvorio.androidapp.helper.UserHelper;
import cn.lanvorio.androidapp.helper.WeLog;
import cn.lanvorio.androidapp.task.SingleVideoDownloadAsyncTask;
import cn.lanvorio.androidapp.widget.JustifyTextView;
import cn.lanvorio.androidapp.widget.VideoLoadProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 理疗方案详情页
 */
public class PhysiotherapyProjectDetailActivity extends BaseActivity implements View.OnClickListener
{
    private static final String TAG = PhysiotherapyProjectDetailActivity.class.getSimpleName();

    /**
     * Intent extra key under which callers must put a serializable Project; onCreate closes the
     * screen when it is absent.
     */
    public static final String PROJECT_KEY = "PROJECT";

    /**
     * Vertical container that createUI appends period blocks, hints and video tiles to, in the
     * order of the project's periods.
     */
    private LinearLayout mOuterWrapper;

    private Project mProject;

    /**
     * Cache for acupoint videos; downloadVideo looks a video URL up here with an .mp4 suffix
     * before it starts any download.
     */
    private WehealCache mVideoCache;

    /**
     * The one download in flight: tapping a tile with a different video stops it before a new task
     * replaces it, and onDestroy stops it as well.
     */
    private SingleVideoDownloadAsyncTask mDownloadTask;

    /**
     * Play icon of the tile whose video is downloading, reassigned on each new download and set to
     * null in onDestroy; the download listener checks it for null before touching it.
     */
    private ImageView mPlayImageView;

    private VideoLoadProgressBar mVideoProgressBar;

    /**
     * Local copy of the bundled finger-test video, written once from the raw resource by
     * initialize and played from there.
     */
    private File mFingerTest;

    private SharedPreferencesHelper mSharedPreferencesHelper;

    /**
     * Id of the logged-in user, set in onResume; it keeps its default of 0 while no one is logged
     * in and scopes every MyProject query, insert and operation.
     */
    private long mUserId;

    /**
     * Decides which favourite icon onPrepareOptionsMenu shows; it is set on favouriting, on
     * unfavouriting and in onResume.
     */
    private boolean mIsFavorite;

    /**
     * Day-range labels of the periods that have acupoints, in project order, which the start
     * picker displays; an empty list means there is nothing to start.
     */
    private List<String> mPeriodDayList = new ArrayList<String>();

    /**
     * The index in the project's period list of each label in mPeriodDayList.
     */
    private List<Integer> mPeriodIndexList = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without a Project extra there is nothing to show, so the screen finishes at once and
        // none of the fields below are set.
        if (getIntent() != null && getIntent().getSerializableExtra(PROJECT_KEY) != null)
        {
            // The preferences helper is kept for onClick, which reads from it the id of the
            // project already under way.
            mSharedPreferencesHelper = new SharedPreferencesHelper(this, "LANVORIO");
            mProject = (Project) getIntent().getSerializableExtra(PROJECT_KEY);
            initActivity(-1, true, R.layout.activity_physiotherapy_project_detail);
            getSupportActionBar().setTitle(mProject.getProject_name());
            // initialize needs mProject set and the layout inflated, so it runs last.
            initialize();
        }
        else
        {
            finish();
        }
    }

    /**
     * The user is read here, so that a guest sent to log in (by the favourite) comes back as that
     * user.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (UserHelper.getInstance().isLoginCorrect())
        {
            mUserId = WehealDataCenter.getInstance().getCurrentUser().getUser_id();
            // A stored MyProject row for this user and project marks the project as favourited,
            // and invalidateOptionsMenu makes onPrepareOptionsMenu swap the icon.
            if (hasFavorite())
            {
                mIsFavorite = true;
                invalidateOptionsMenu();
            }
        }
    }

    private void initialize()
    {
        // The finger-test video is played from a fixed path inside this same cache directory under
        // the app's cache folder; it ships with the app and is put there first.
        mVideoCache = WehealCache.get(this, "acupoint-video-cache");
        mFingerTest = new File(getCacheDir().getParent() + AppConfig.Client.FINGER_TEST_PATH);
        // The copy runs only when the file is missing, so the raw resource is written once and
        // reused on later visits.
        if (!mFingerTest.exists())
        {
            InputStream in = getResources().openRawResource(R.raw.fingertest);
            try
            {
                // mkdirs creates any missing folders of the fixed path before the output stream
                // opens the file.
                mFingerTest.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(mFingerTest);
                IoUtils.copyStream(in, out, null);
                out.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // The resource stream is closed whether or not the copy succeeded.
                IoUtils.closeSilently(in);
            }
        }
        // The start button is handled by this activity's own onClick, which dispatches on the view
        // id.
        findViewById(R.id.activity_physiotherapy_project_detail_start_btn).setOnClickListener(PhysiotherapyProjectDetailActivity.this);
        mOuterWrapper = (LinearLayout) findViewById(R.id.activity_physiotherapy_project_detail_wrapper);
        ImageLoader.getInstance().displayImage(mProject.getProject_image(), (ImageView) findViewById(R.id.activity_physiotherapy_project_detail_icon_iv));
        ((JustifyTextView) findViewById(R.id.activity_physiotherapy_project_detail_desc_tv)).setText(mProject.getProject_desc());
        ((TextView) findViewById(R.id.activity_physiotherapy_project_detail_total_time_tv)).setText(String.format(
                        getResources().getString(R.string.activity_physiotherapy_project_detail_total_time), mProject.getProject_time()));
        // createUI needs mOuterWrapper found above, and it fills the period lists that the start
        // button reads later.
        createUI();
    }

    private void createUI()
    {
        // The project and each period get the DAO session before their related lists are read, so
        // getProject_detail and getAcupoint can load their entries.
        mProject.__setDaoSession(DaoHelper.getInstance().getSession());
        List<ProjectPeriod> periodList = mProject.getProject_detail();
        WeLog.d(TAG, "period number = " + periodList.size());
        if (periodList != null && periodList.size() > 0)
        {
            // The days of all the periods before the current one.
            int passedDays = 0;
            for (int i = 0; i < periodList.size(); i++)
            {
                ProjectPeriod currentPeriod = periodList.get(i);
                currentPeriod.__setDaoSession(DaoHelper.getInstance().getSession());
                // Periods without acupoints get no block, no label and no picker entry, but their
                // days still count towards passedDays.
                if (currentPeriod.getAcupoint() != null && currentPeriod.getAcupoint().size() > 0)
                {
                    final View periodView = LayoutInflater.from(PhysiotherapyProjectDetailActivity.this).inflate(
                                    R.layout.view_part_activity_physiotherapy_project_detail_period, null);
                    LinearLayout wrapper = (LinearLayout) periodView.findViewById(R.id.view_part_activity_physiotherapy_project_detail_period_wrapper);
                    // The range label starts at day 1 for the first period. Later periods start
                    // one past the days of all the periods before them and end at that value plus
                    // their own. With 7, 14 and 7 days, the third label covers 22 to 28.
                    int startTime = 1;
                    int endTime = currentPeriod.getDetail_time();
                    if (i != 0)
                    {
                        startTime = passedDays + 1;
                        endTime = passedDays + currentPeriod.getDetail_time();
                    }
                    String day = String.format(getResources().getString(R.string.activity_physiotherapy_project_detail_period_time), startTime, endTime);
                    // Only periods that have acupoints add an entry here. The start dialog sends
                    // the period's index in the project, kept beside it, as PERIOD_INDEX_KEY.
                    mPeriodDayList.add(day);
                    mPeriodIndexList.add(i);
                    ((TextView) periodView.findViewById(R.id.view_part_activity_physiotherapy_project_detail_period_time_tv)).setText(day);
                    /**
                     * 穴位介绍
                     */
                    for (Acupoint acupoint : currentPeriod.getAcupoint())
                    {
                        View acupointView = LayoutInflater.from(PhysiotherapyProjectDetailActivity.this).inflate(
                                        R.layout.view_part_activity_physiotherapy_project_detail_period_acupoint, null);
                        ((TextView) acupointView.findViewById(R.id.view_part_activity_physiotherapy_project_detail_period_acupoint_name_tv))
                                        .setText(acupoint.getAcupoint_name());
                        ((TextView) acupointView.findViewById(R.id.view_part_activity_physiotherapy_project_detail_period_acupoint_temp_tv))
                                        .setText(String.format(getResources().getString(R.string.activity_physiotherapy_project_detail_acupoint_temp),
                                                        acupoint.getProject_temperature()));
                        ((TextView) acupointView.findViewById(R.id.view_part_activity_physiotherapy_project_detail_period_acupoint_time_tv)).setText(String
                                        .format(getResources().getString(R.string.activity_physiotherapy_project_detail_acupoint_time),
                                                        acupoint.getProject_acupoint_time()));
                        wrapper.addView(acupointView);
                    }

                    // For each such period the container receives, in this order: the acupoint
                    // list, the heating hint, the finger-test tile and one tile per distinct
                    // video.
                    mOuterWrapper.addView(wrapper);

                    /**
                     * 理疗加温提示
                     */
                    TextView text = new TextView(PhysiotherapyProjectDetailActivity.this);
                    text.setGravity(Gravity.CENTER);
                    text.setText(R.string.activity_physiotherapy_project_detail_temp_hint);
                    text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    // The 6dp top padding is converted to pixels for the screen's density.
                    text.setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()), 0, 0);
                    mOuterWrapper.addView(text);

                    /**
                     * 手指测试
                     */
                    final View fingerTest = LayoutInflater.from(PhysiotherapyProjectDetailActivity.this).inflate(
                                    R.layout.view_part_activity_physiotherapy_project_detail_video, null);
                    ImageView fingerTestPreview = (ImageView) fingerTest.findViewById(R.id.view_part_activity_physiotherapy_project_detail_video_preview);
                    ImageLoader.getInstance().displayImage("drawable://" + R.drawable.activity_physiothery_project_video_preview_scl, fingerTestPreview);
                    fingerTestPreview.setOnClickListener(new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            // The finger-test video plays from the local file written in
                            // initialize, so it never goes through downloadVideo or the cache.
                            playVideo(mFingerTest.getAbsolutePath(), getResources().getString(
                                            R.string.activity_physiotherapy_project_detail_finger_test));
                        }
                    });
                    ((TextView) fingerTest.findViewById(R.id.view_part_activity_physiotherapy_project_detail_video_title)).setText(getResources().getString(
                                    R.string.activity_physiotherapy_project_detail_finger_test));
                    mOuterWrapper.addView(fingerTest);

                    /**
                     * 理疗记忆
                     */
                    final List<String> existVideoUrlList = new ArrayList<String>();
                    for (final Acupoint acupoint : currentPeriod.getAcupoint())
                    {
                        if (!existVideoUrlList.contains(acupoint.getAcupoint_video()))
                        {
                            final View videoView = LayoutInflater.from(PhysiotherapyProjectDetailActivity.this).inflate(
                                            R.layout.view_part_activity_physiotherapy_project_detail_video, null);
                            ImageView videoPreview = (ImageView) videoView.findViewById(R.id.view_part_activity_physiotherapy_project_detail_video_preview);
                            ImageLoader.getInstance().displayImage(acupoint.getAcupoint_videopic(), videoPreview);
                            videoPreview.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // Each tile passes its own view so that the download shows its
                                    // progress on the tile that was tapped.
                                    downloadVideo(videoView, acupoint);
                                }
                            });
                            String name = acupoint.getAcupoint_name();
                            // The title keeps the name up to its first hyphen, so a name like
                            // A-left becomes A; a name without a hyphen is shown whole.
                            if (name.indexOf("-") != -1)
                            {
                                name = name.substring(0, name.indexOf("-"));
                            }
                            ((TextView) videoView.findViewById(R.id.view_part_activity_physiotherapy_project_detail_video_title)).setText(name);

                            mOuterWrapper.addView(videoView);
                            existVideoUrlList.add(acupoint.getAcupoint_video());
                        }
                    }

                }
                // Added for every period, with or without acupoints, so a skipped period still
                // shifts the day ranges of the periods after it.
                passedDays += currentPeriod.getDetail_time();
            }
        }
    }

    /**
     * Plays an acupoint video from the cache or downloads it first, keeping at most one download
     * running at a time.
     */
    private void downloadVideo(final View videoView, final Acupoint acupoint)
    {
        // Tapping the tile whose video is already downloading does nothing; tapping another tile
        // stops the running task before the new one is started.
        if (mDownloadTask != null && mDownloadTask.isStart())
        {
            if (mDownloadTask.getUrl().equals(acupoint.getAcupoint_video()))
            {
                return;
            }
            else
            {
                mDownloadTask.stop();
            }
        }

        // A non-null file means the video is already cached, so it plays straight from its local
        // path with no download.
        File file = mVideoCache.file(acupoint.getAcupoint_video(), ".mp4");
        if (file != null)
        {
            playVideo(file.getAbsolutePath(), acupoint.getAcupoint_name());
        }
        else
        {
            // The shared fields are pointed at this tile, so progress and completion update the
            // tile just tapped: its play icon hides and its progress ring shows until the task
            // finishes.
            mPlayImageView = (ImageView) videoView.findViewById(R.id.view_part_activity_physiotherapy_project_detail_video_play_iv);
            mVideoProgressBar = (VideoLoadProgressBar) videoView.findViewById(R.id.view_part_activity_physiotherapy_project_detail_video_progress_bar);
            mPlayImageView.setVisibility(View.GONE);
            mVideoProgressBar.setVisibility(View.VISIBLE);
            mDownloadTask = new SingleVideoDownloadAsyncTask(PhysiotherapyProjectDetailActivity.this, acupoint.getAcupoint_video(),
                            new SingleVideoDownloadAsyncTask.VideoDownloadListener()
                            {
                                @Override
                                public void onProgressUpdate(int total, int progress)
                                {
                                    WeLog.d(TAG, "total = " + total + " progress = " + progress);
                                    if (mVideoProgressBar != null)
                                    {
                                        // Progress is turned into degrees of a full circle: 50 of
                                        // 200 gives 360 * 50 / 200 = 90.
                                        mVideoProgressBar.setCurrentDegree((int) (360f * progress / total));
                                    }
                                }

                                @Override
                                public void onGetContentLength(int total)
                                {

                                }

                                @Override
                                public void onFinished(boolean success, String url)
                                {
                                    // Both views are null after onDestroy, so a late callback
                                    // neither updates the tile nor plays the video or shows a
                                    // toast.
                                    if (mPlayImageView != null && mVideoProgressBar != null)
                                    {
                                        mPlayImageView.setVisibility(View.VISIBLE);
                                        mVideoProgressBar.setVisibility(View.GONE);
                                        if (success)
                                        {
                                            // The url reported by the finished task is handed to
                                            // playVideo together with the acupoint's full name.
                                            playVideo(url, acupoint.getAcupoint_name());
                                        }
                                        else
                                        {
                                            ToastHelper.toast(PhysiotherapyProjectDetailActivity.this,
                                                            R.string.activity_physiotherapy_project_detail_video_download_error);
                                        }
                                    }
                                }
                            });
            mDownloadTask.execute();
        }
    }

    /**
     * Opens VideoActivity with the path or URL and the title, passed as the VIDEO_URL and
     * VIDEO_TITLE extras.
     */
    private void playVideo(String url, String title)
    {
        Intent intent = new Intent(PhysiotherapyProjectDetailActivity.this, VideoActivity.class);
        intent.putExtra("VIDEO_URL", url);
        intent.putExtra("VIDEO_TITLE", title);
        startActivity(intent);
    }

    /**
     * Toggles the favourite. Without a stored row it asks which day the user is on and stores it;
     * with one it asks for confirmation and deletes it. Both outcomes refresh the menu icon, show
     * a toast, queue a ProjectOperation and sync.
     */
    private void favorite()
    {
        if (!hasFavorite())
        {
            View view = LayoutInflater.from(this).inflate(R.layout.view_dialog_number_picker, null);
            final NumberPicker numberPicker = (NumberPicker) view.findViewById(R.id.view_dialog_number_picker_np);
            setDividerColor(numberPicker, getResources().getColor(R.color.color_primary));
            // The picker offers days 0 to project_time - 1, a 0-based day; for a 28-day project
            // that is 0 to 27. onClick later maps this stored value to a period.
            numberPicker.setMaxValue(mProject.getProject_time() - 1);
            numberPicker.setMinValue(0);
            numberPicker.setValue(0);
            // The picker's first child is taken as its text field; the empty focus listener and
            // TYPE_NULL below stop editing by keyboard, so a value can only be chosen by
            // scrolling.
            numberPicker.setFocusable(false);
            ((EditText) numberPicker.getChildAt(0)).setOnFocusChangeListener(new View.OnFocusChangeListener()
            {

                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    // don't need this
                }
            });
            // 禁止通过键盘修改数值
            ((EditText) numberPicker.getChildAt(0)).setInputType(InputType.TYPE_NULL);
            new AlertDialog.Builder(this)
                            .setTitle(R.string.activity_physiotherapy_project_detail_number_picker_title)
                            .setView(view)
                            .setPositiveButton(R.string.activity_physiotherapy_project_detail_dialog_positive_text, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // The new row links the user, the project and the chosen
                                    // 0-based day.
                                    MyProject myProject = new MyProject();
                                    myProject.setUser_id(mUserId);
                                    myProject.setMy_project_time(numberPicker.getValue());
                                    myProject.setProject_id(mProject.getProject_id());
                                    DaoHelper.getInstance().getSession().getMyProjectDao().insert(myProject);
                                    mIsFavorite = true;
                                    invalidateOptionsMenu();
                                    ToastHelper.toast(PhysiotherapyProjectDetailActivity.this,
                                                    R.string.activity_physiotherapy_project_detail_favorite_success);
                                    // The change is also recorded as an add operation stamped with
                                    // the current time, then pushed with sync.
                                    ProjectOperation operation = new ProjectOperation();
                                    operation.setProject_id(mProject.getProject_id());
                                    operation.setAction("add");
                                    operation.setTime(System.currentTimeMillis());
                                    operation.setUser_id(mUserId);
                                    SyncHelper.getInstance().operation(operation);
                                    SyncHelper.getInstance().sync(null);
                                }
                            }).setNegativeButton(R.string.activity_physiotherapy_project_detail_dialog_negative_text, null).show();
        }
        else
        {
            // The confirmation dialog has an empty title and shows only the message and its two
            // buttons.
            new AlertDialog.Builder(this)
                            .setTitle("")
                            .setMessage(R.string.activity_physiotherapy_project_detail_favorite_cancel_dialog_message)
                            .setPositiveButton(R.string.activity_physiotherapy_project_detail_favorite_cancel_dialog_positive_text,
                                            new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    // Deletes every MyProject row of this project for
                                                    // this user in one query, without detaching any
                                                    // entities already loaded.
                                                    DaoHelper
                                                                    .getInstance()
                                                                    .getSession()
                                                                    .getMyProjectDao()
                                                                    .queryBuilder()
                                                                    .where(MyProjectDao.Properties.Project_id.eq(mProject.getProject_id()),
                                                                                    MyProjectDao.Properties.User_id.eq(mUserId)).buildDelete()
                                                                    .executeDeleteWithoutDetachingEntities();
                                                    mIsFavorite = false;
                                                    invalidateOptionsMenu();
                                                    ToastHelper.toast(PhysiotherapyProjectDetailActivity.this,
                                                                    R.string.activity_physiotherapy_project_detail_favorite_cancel);
                                                    // The removal is queued as a delete operation with
                                                    // the current time and synced, mirroring the add
                                                    // case.
                                                    ProjectOperation operation = new ProjectOperation();
                                                    operation.setAction("delete");
                                                    operation.setProject_id(mProject.getProject_id());
                                                    operation.setTime(System.currentTimeMillis());
                                                    operation.setUser_id(mUserId);
                                                    SyncHelper.getInstance().operation(operation);
                                                    SyncHelper.getInstance().sync(null);
                                                }
                                            })
                            .setNegativeButton(R.string.activity_physiotherapy_project_detail_favorite_cancel_dialog_negative_text, null).show();
        }
    }

    /**
     * True when at least one MyProject row matches this project and mUserId; the start button and
     * favourite toggle both branch on it.
     */
    private boolean hasFavorite()
    {
        return DaoHelper
                        .getInstance()
                        .getSession()
                        .getMyProjectDao()
                        .queryBuilder()
                        .where(MyProjectDao.Properties.Project_id.eq(mProject.getProject_id()), MyProjectDao.Properties.User_id.eq(mUserId)).count() > 0L;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Nulling the views lets the download listener's null checks skip all UI work if a
        // callback still arrives after the screen is gone.
        mPlayImageView = null;
        mVideoProgressBar = null;
        if (mDownloadTask != null)
        {
            // Stopping the task keeps a running download from outliving the screen.
            mDownloadTask.stop();
            mDownloadTask = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_activity_physiotherapy_project_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Guests are sent to LoginActivity instead of favouriting.
        if (item.getItemId() == R.id.menu_activity_physiotherapy_project_detail_favorite)
        {
            if (UserHelper.getInstance().isLoginCorrect())
            {
                favorite();
            }
            else
            {
                startActivity(new Intent(PhysiotherapyProjectDetailActivity.this, LoginActivity.class));
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {

        // Runs after each invalidateOptionsMenu call; the icon always mirrors mIsFavorite.
        if (mIsFavorite)
        {
            menu.findItem(R.id.menu_activity_physiotherapy_project_detail_favorite).setIcon(R.drawable.activity_physiotherapy_project_detail_collected);
        }
        else
        {
            menu.findItem(R.id.menu_activity_physiotherapy_project_detail_favorite).setIcon(R.drawable.activity_physiotherapy_project_detail_collect);
        }
        return true;
    }

    @Override
    public void onClick(View v)
    {
        int viewId = v.getId();
        if (viewId == R.id.activity_physiotherapy_project_detail_start_btn)
        {
            // The control screen's class is obtained at run time from ReflectHelper and used for
            // every start intent below.
            final Class<Activity> controlActivityClass = ReflectHelper.getInstance().getControlActivityClass();
            // 查询是否有项目正在进行中
            long underProjectId = mSharedPreferencesHelper.getLong("CURRENT_UNDER_PROJECT_ID", -2L);
            // 有项目正在进行中
            if (underProjectId != -2L)
            {
                // Starting is refused when another project is recorded: -1 names the control
                // screen in the toast, any other id is looked up to name that project, and an id
                // with no Project row shows nothing.
                if (underProjectId != mProject.getProject_id())
                {
                    // 当前正有理疗项目在进行中
                    if (underProjectId == -1L)
                    {
                        ToastHelper.toast(PhysiotherapyProjectDetailActivity.this, getResources().getString(R.string.title_activity_control) + "正在行进中...");
                    }
                    else
                    {
                        // 在其他项目详情里开始过理疗项目
                        Project project = DaoHelper.getInstance().getSession().getProjectDao().queryBuilder()
                                        .where(ProjectDao.Properties.Project_id.eq(underProjectId)).unique();
                        if (project != null)
                        {
                            ToastHelper.toast(PhysiotherapyProjectDetailActivity.this, project.getProject_name() + "正在行进中...");
                        }
                    }
                }
                else
                {
                    // underProjectId 就是当前项目的Id 直接跳转到控制页面
                    Intent controlIntent = new Intent(PhysiotherapyProjectDetailActivity.this, controlActivityClass);
                    // No period or project extra is added here, unlike the new starts below.
                    startActivity(controlIntent);
                }
            }
            // Without a period that has acupoints there is nothing to start.
            else if (!mPeriodDayList.isEmpty())
            {
                // This intent is used only in the favourite branch; the picker branch builds its
                // own inside the dialog listener.
                Intent intent = new Intent(PhysiotherapyProjectDetailActivity.this, controlActivityClass);
                // Guests and users who have not favourited choose a period by hand; a favourited
                // project starts at the period that holds the stored day.
                if (!UserHelper.getInstance().isLoginCorrect() || !hasFavorite())
                {
                    View view = LayoutInflater.from(this).inflate(R.layout.view_dialog_number_picker, null);
                    final NumberPicker numberPicker = (NumberPicker) view.findViewById(R.id.view_dialog_number_picker_np);
                    setDividerColor(numberPicker, getResources().getColor(R.color.color_primary));
                    // The picker shows the period range labels, and its value is the position in
                    // mPeriodDayList and mPeriodIndexList.
                    String[] values = new String[mPeriodDayList.size()];
                    mPeriodDayList.toArray(values);
                    numberPicker.setDisplayedValues(values);
                    numberPicker.setMinValue(0);
                    // The bounds keep the value on valid list positions; with three labels that is
                    // 0 to 2.
                    numberPicker.setMaxValue(values.length - 1);
                    numberPicker.setFocusable(false);
                    ((EditText) numberPicker.getChildAt(0)).setOnFocusChangeListener(new View.OnFocusChangeListener()
                    {

                        @Override
                        public void onFocusChange(View v, boolean hasFocus)
                        {
                            // don't need this
                        }
                    });
                    // 禁止通过键盘修改数值
                    ((EditText) numberPicker.getChildAt(0)).setInputType(InputType.TYPE_NULL);
                    new AlertDialog.Builder(this)
                                    .setTitle(R.string.activity_physiotherapy_project_detail_start_number_picker_title)
                                    .setView(view)
                                    .setPositiveButton(R.string.activity_physiotherapy_project_detail_dialog_positive_text,
                                                    new DialogInterface.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which)
                                                        {
                                                            // The listener is set only on the positive button,
                                                            // so this check passes whenever it runs.
                                                            if (which == DialogInterface.BUTTON_POSITIVE)
                                                            {
                                                                Intent intent = new Intent(PhysiotherapyProjectDetailActivity.this, controlActivityClass);
                                                                // The picker position is translated to the period's
                                                                // index in the project: if the first period had no
                                                                // acupoints, position 0 maps to index 1.
                                                                intent.putExtra("PERIOD_INDEX_KEY", mPeriodIndexList.get(numberPicker.getValue()).intValue());
                                                                intent.putExtra("PROJECT_KEY", mProject);
                                                                startActivity(intent);
                                                            }
                                                        }
                                                    })
                                    .setNegativeButton(R.string.activity_physiotherapy_project_detail_dialog_negative_text, null).show();
                }
                else
                {

                    int day = 0;
                    // unique() expects at most one row for this project and user, the same pair
                    // hasFavorite counts.
                    MyProject myProject = DaoHelper
                                    .getInstance()
                                    .getSession()
                                    .getMyProjectDao()
                                    .queryBuilder()
                                    .where(MyProjectDao.Properties.Project_id.eq(mProject.getProject_id()), MyProjectDao.Properties.User_id.eq(mUserId))
                                    .unique();
                    if (myProject != null)
                    {
                        day = myProject.getMy_project_time();
                        WeLog.d(TAG, "day  = " + day);
                        // 在页面上循环拿到当前天数对应的是哪一个period
                        List<ProjectPeriod> periodList = mProject.getProject_detail();
                        int passedDays = 0;
                        // Same day-range arithmetic as createUI, but over every period, so i is
                        // the project index, like the entries of mPeriodIndexList.
                        for (int i = 0; i < periodList.size(); i++)
                        {
                            ProjectPeriod currentPeriod = periodList.get(i);
                            int startTime = 1;
                            int endTime = currentPeriod.getDetail_time();
                            if (i != 0)
                            {
                                startTime = passedDays + 1;
                                endTime = passedDays + currentPeriod.getDetail_time();
                            }
                            // The stored day is 0-based, so each range is shifted down by one:
                            // with periods of 7, 14 and 7 days, day 20 falls in 7 to 20 and starts
                            // period 1.
                            if (day >= startTime - 1 && day <= endTime - 1)// day从0
                                                                           // ~N
                            {
                                intent.putExtra("PERIOD_INDEX_KEY", i);
                                intent.putExtra("PROJECT_KEY", mProject);
                                startActivity(intent);
                                // The first match starts the control screen and returns; a day
                                // beyond the last period matches nothing, and nothing is started.
                                return;
                            }
                            passedDays += currentPeriod.getDetail_time();
                        }
                    }
                    else
                    {
                        // With no row found, only a log line is written and the button does
                        // nothing.
                        WeLog.d(TAG, "my project null");
                    }
                }
            }
        }
    }

    /**
     * Recolours the picker's selection divider by setting its mSelectionDivider field to a
     * ColorDrawable of the given colour through reflection; if NumberPicker declares no field of
     * that name, the picker is left unchanged.
     */
    private void setDividerColor(NumberPicker picker, int color)
    {

        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields)
        {
            if (pf.getName().equals("mSelectionDivider"))
            {
                // setAccessible lets the field be written whatever its access modifier.
                pf.setAccessible(true);
                try
                {
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    // Failures while setting the field are only printed, leaving the default
                    // divider in place.
                    pf.set(picker, colorDrawable);
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
                catch (Resources.NotFoundException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
                // Only the first field with that name is set, and the search stops there.
                break;
            }
        }
    }
}
