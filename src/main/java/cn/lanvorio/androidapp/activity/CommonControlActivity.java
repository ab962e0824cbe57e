/*
 * A shared base screen for running one treatment session on a project period. onCreate reads a
 * Project and period index from the launching Intent, or onRestoreInstanceState reads them from
 * saved state, and initializeParameters takes the start time and temperature from the period's
 * first acupoint. onPostCreate then pushes those values onto the circular timer and the
 * temperature sliders. Subclasses call startWork, pauseWork and stopWork to switch the start,
 * pause and stop controls and to keep the running session in shared preferences under the
 * CURRENT_UNDER_PROJECT_* keys. When the user has a MyProject row for the project, a start also
 * advances their stored progress at most once per 24 hours and queues a sync operation.
 */
package cn.lanvorio.androidapp.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanvorio.androidapp.AppInfo;
import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.dao.DaoHelper;
import cn.lanvorio.androidapp.dao.MyProjectDao;
import cn.lanvorio.androidapp.data.WehealCache;
import cn.lanvorio.androidapp.data.WehealDataCenter;
import cn.lanvorio.androidapp.data.model.Acupoint;
import cn.lanvorio.androidapp.data.model.MyHistoryProject;
import cn.lanvorio.androidapp.data.model.MyProject;
import cn.lanvorio.androidapp.data.model.Project;
import cn.lanvorio.androidapp.data.model.ProjectOperation;
import cn.lanvorio.androidapp.data.model.ProjectPeriod;
import cn.lanvorio.androidapp.helper.ReflectHelper;
import cn.lanvorio.androidapp.helper.SharedPreferencesHelper;
import cn.lanvorio.androidapp.helper.SyncHelper;
import cn.lanvorio.androidapp.helper.TextHelper;
import cn.lanvorio.androidapp.helper.ToastHelper;
import cn.lanvorio.androidapp.helper.UserHelper;
import cn.lanvorio.androidapp.helper.WeLog;
import cn.lanvorio.androidapp.widget.CircularTimerView;
import cn.lanvorio.androidapp.widget.TempSeekBarView;

import com.google.gson.Gson;

import java.util.Date;

public class CommonControlActivity extends BaseActivity {
    public static final String PROJECT_KEY = "PROJECT_KEY";
    public static final String PERIOD_INDEX_KEY = "PERIOD_INDEX_KEY";
    private final static String TAG = CommonControlActivity.class.getSimpleName();
    protected LinearLayout mPauseStopPanel;
    protected Button mStartBtn;
    protected Button mPauseBtn;
    protected Button mStopBtn;
    protected ImageView mStatusIcon;
    protected TextView mStatusText;
    protected CircularTimerView mCircularTimer;
    /**
     * Exactly four sliders are fixed here, and initializeView fills all four slots; only the first
     * mAcupointCount of them get the project temperature.
     */
    protected TempSeekBarView[] mTempView = new TempSeekBarView[4];
    protected int mAcupointCount;
    /**
     * Stored in seconds: a first acupoint time of 20 minutes gives 20 * 60 = 1200.
     */
    protected int mCurrentTime;
    protected int mPeriodIndex;
    protected int mTemp;
    protected SharedPreferencesHelper mSharedPreferencesHelper;
    /**
     * Set true by stopWork and false by startWork.
     */
    protected boolean mHasStop;
    protected Project mProject;
    protected Gson mGson;
    protected WehealCache mCache;

    public CommonControlActivity() {
        mGson = new Gson();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Maps each project id, written as a decimal string, to the millisecond time its progress
        // was last advanced, which pushProcessor reads back.
        mCache = WehealCache.get(this, "project-has-already-plus-within-day");
        mSharedPreferencesHelper = new SharedPreferencesHelper(this, "LANVORIO");
        initActivity(R.string.title_activity_control, true, AppInfo.isFrame() ? R.layout.activity_frame_control : R.layout.activity_mobile_control);
        // Both extras must be present, and -1 marks a missing period index; without them mProject
        // stays null and the count, time and temperature stay zero.
        if (getIntent() != null && getIntent().getSerializableExtra(PROJECT_KEY) != null && getIntent().getIntExtra(PERIOD_INDEX_KEY, -1) != -1) {
            mPeriodIndex = getIntent().getIntExtra(PERIOD_INDEX_KEY, 0);
            mProject = (Project) getIntent().getSerializableExtra(PROJECT_KEY);
            initializeParameters();
        }
        // Keeps the display awake while this screen is in front during a session.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initializeView();

    }

    private void initializeView() {
        mPauseStopPanel = (LinearLayout) findViewById(R.id.activity_control_pause_stop_panel);
        mStartBtn = (Button) findViewById(R.id.activity_control_start_btn);
        mPauseBtn = (Button) findViewById(R.id.activity_control_pause_btn);
        mStopBtn = (Button) findViewById(R.id.activity_control_stop_btn);
        mStatusIcon = (ImageView) findViewById(R.id.activity_control_status_icon);
        mStatusText = (TextView) findViewById(R.id.activity_control_status_text);
        mCircularTimer = (CircularTimerView) findViewById(R.id.activity_control_timer);
        mTempView[0] = (TempSeekBarView) findViewById(R.id.activity_control_temp1);
        mTempView[1] = (TempSeekBarView) findViewById(R.id.activity_control_temp2);
        mTempView[2] = (TempSeekBarView) findViewById(R.id.activity_control_temp3);
        mTempView[3] = (TempSeekBarView) findViewById(R.id.activity_control_temp4);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after both onCreate and onRestoreInstanceState, so values set on
        // either path reach the views; with no project the time is 0 and the loop below does
        // nothing.
        mCircularTimer.setCurrentTime(mCurrentTime);
        for (int i = 0; i < mAcupointCount; i++) {
            mTempView[i].setValue(mTemp);
        }
    }

    private void initializeParameters() {
        if (mProject != null) {
            // Attaches the period entity to the current DAO session before its acupoint list is
            // read.
            mProject.getProject_detail().get(mPeriodIndex).__setDaoSession(DaoHelper.getInstance().getSession());
            mAcupointCount = mProject.getProject_detail().get(mPeriodIndex).getAcupoint().size();
            // Only the first acupoint's time and temperature are used, so the period must have at
            // least one acupoint; for example 15 minutes becomes 900 seconds.
            mCurrentTime = mProject.getProject_detail().get(mPeriodIndex).getAcupoint().get(0).getProject_acupoint_time() * 60;
            mTemp = mProject.getProject_detail().get(mPeriodIndex).getAcupoint().get(0).getProject_temperature();
            getSupportActionBar().setTitle(mProject.getProject_name());
        }
    }

    /**
     * 是否已经收藏
     */
    protected boolean hasFavorite() {
        boolean result = false;
        // Without a valid login or a loaded project the answer is false, with no database query.
        if (UserHelper.getInstance().isLoginCorrect() && mProject != null) {
            long user_id = WehealDataCenter.getInstance().getCurrentUser().getUser_id();
            long count = DaoHelper.getInstance().getSession().getMyProjectDao().queryBuilder()
                    .where(MyProjectDao.Properties.Project_id.eq(mProject.getProject_id()),
                            MyProjectDao.Properties.User_id.eq(user_id)).count();
            // Any matching row for this project and user counts as a favourite.
            if (count <= 0) {
                result = false;
            } else {
                result = true;
            }
        } else {
            result = false;
        }
        return result;
    }

    protected void pushProcessor() {
        if (hasFavorite()) {
            String lastPlusTime = mCache.getAsString(mProject.getProject_id() + "");
            if (!TextHelper.isEmpty(lastPlusTime)) {
                // 86400000 ms is 24 hours: a last plus at time T allows the next one only once
                // more than a day has passed, and a missing or empty entry allows it at once.
                if (System.currentTimeMillis() - Long.parseLong(lastPlusTime) > 86400000) {
                    plusOne();
                }
            } else {
                plusOne();
            }
        }
    }

    /**
     * 自动累计进度
     */
    private void plusOne() {
        WeLog.d(TAG, "plus one");
        // The timestamp is written first, so the 24-hour window starts even when no MyProject row
        // is found below.
        mCache.put(mProject.getProject_id() + "", System.currentTimeMillis() + "");
        int myProgress = 0;
        long user_id = WehealDataCenter.getInstance().getCurrentUser().getUser_id();
        //更新进度
        MyProject myProjectTemp = DaoHelper.getInstance().getSession().getMyProjectDao().queryBuilder().where(MyProjectDao.Properties.Project_id.eq(mProject.getProject_id()),
                MyProjectDao.Properties.User_id.eq(user_id)).unique();
        if (myProjectTemp != null) {
            // Progress goes up by one and is capped at the project's total time; for example, a
            // total of 7 and a stored value of 6 give 7, which is saved and also adds a history
            // row, while a stored 7 gives 8 and nothing changes.
            myProgress = myProjectTemp.getMy_project_time() + 1;
            if (myProgress <= mProject.getProject_time()) {
                myProjectTemp.setMy_project_time(myProgress);
                DaoHelper.getInstance().getSession().getMyProjectDao().update(myProjectTemp);
                if (myProgress == mProject.getProject_time()) {
                    MyHistoryProject historyEntity = new MyHistoryProject();
                    historyEntity.setProject_id(mProject.getProject_id());
                    historyEntity.setUser_id(user_id);
                    historyEntity.setFinish_time(new Date());
                    DaoHelper.getInstance().getSession().getMyHistoryProjectDao().insert(historyEntity);
                }
            }
        }
        // The update operation is queued and a sync is started whether or not the row above
        // changed.
        ProjectOperation operation = new ProjectOperation();
        operation.setProject_id(mProject.getProject_id());
        operation.setAction("update");
        operation.setTime(System.currentTimeMillis());
        operation.setUser_id(user_id);
        SyncHelper.getInstance().operation(operation);
        SyncHelper.getInstance().sync(null);
    }

    /**
     * True as soon as any one of the four sliders holds a nonzero value.
     */
    private boolean isSetTemp() {
        boolean isSet = false;
        for (int i = 0; i < mTempView.length; i++) {
            if (mTempView[i].getValue() != 0) {
                isSet = true;
            }
        }
        return isSet;
    }

    protected boolean isPrepareForStart() {
        boolean isPrepare = false;
        // The time is checked first, so with neither time nor temperature set, only the time toast
        // is shown.
        if (mCircularTimer.getCurrentTime() == 0) {
            ToastHelper.toast(this, R.string.activity_control_set_time_toast);
        } else if (!isSetTemp()) {
            ToastHelper.toast(this, R.string.activity_control_set_temp_toast);
        } else {
            isPrepare = true;
        }
        return isPrepare;
    }

    protected void startWork() {
        mHasStop = false;
        mCircularTimer.setHint(R.string.view_circular_timer_remain_time);
        // Records which project is running: its id, or -1 for a free session whose title is still
        // the default; in any other case the key is left unchanged.
        if (mProject != null) {
            mSharedPreferencesHelper.putLong("CURRENT_UNDER_PROJECT_ID", mProject.getProject_id());
        } else if (getSupportActionBar().getTitle().equals(getResources().getString(R.string.title_activity_control))) {
            mSharedPreferencesHelper.putLong("CURRENT_UNDER_PROJECT_ID", -1);
        }
        // The progress check runs on each call to startWork, after the running project id is
        // saved.
        pushProcessor();
        mPauseStopPanel.setVisibility(View.VISIBLE);
        mStartBtn.setVisibility(View.GONE);
        mPauseBtn.setText(R.string.activity_control_pause);
        // The timer cannot be edited while running; pauseWork and stopWork enable it again.
        mCircularTimer.setEnabled(false);
    }

    protected void pauseWork(){
        mCircularTimer.setHint(R.string.view_circular_timer_set_time);
        // Saves a snapshot of the remaining time and of the four temperatures joined by dashes,
        // for example "40-42-0-0".
        mSharedPreferencesHelper.putInt("CURRENT_UNDER_PROJECT_TIME", mCircularTimer.getCurrentTime());
        String temp = mTempView[0].getValue() + "-"
                        + mTempView[1].getValue() + "-"
                        + mTempView[2].getValue() + "-"
                        + mTempView[3].getValue();
        mSharedPreferencesHelper.putString("CURRENT_UNDER_PROJECT_TEMP", temp);

        mPauseBtn.setText(R.string.activity_control_continue);
        mCircularTimer.setEnabled(true);
    }

    protected void stopWork(boolean remoteStop){
        // A remote stop keeps the timer and slider values on screen, while a local stop below
        // resets them all to zero.
        mHasStop = true;
        mCircularTimer.setHint(R.string.view_circular_timer_set_time);
        // Clears the same four keys that the shutdown receiver in CommonMainActivity removes.
        mSharedPreferencesHelper.remove("CURRENT_UNDER_PROJECT_ID");
        mSharedPreferencesHelper.remove("CURRENT_UNDER_PROJECT_TIME");
        mSharedPreferencesHelper.remove("CURRENT_UNDER_PROJECT_TEMP");
        mSharedPreferencesHelper.remove("CURRENT_UNDER_PROJECT_STATE");
        mCircularTimer.setEnabled(true);
        mStartBtn.setVisibility(View.VISIBLE);
        mPauseStopPanel.setVisibility(View.GONE);
        if(!remoteStop){
            for(int i = 0; i < mTempView.length; i++){
                mTempView[i].setValue(0);
            }
            mCircularTimer.setCurrentTime(0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if(mProject != null){
            // The project and period index are saved only when a project was loaded, which lets
            // onRestoreInstanceState rebuild the same parameters.
            outState.putSerializable(PROJECT_KEY, mProject);
            outState.putInt(PERIOD_INDEX_KEY, mPeriodIndex);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Yields null when nothing was saved, and in that case the period index and parameters are
        // not touched.
        mProject = (Project) savedInstanceState.getSerializable(PROJECT_KEY);
        if(mProject != null){
            mPeriodIndex = savedInstanceState.getInt(PERIOD_INDEX_KEY);
            initializeParameters();
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Calls the reflective helper with true when this screen leaves the foreground; onResume
        // passes false.
        ReflectHelper.getInstance().doMethodProjectUnderNotificationHelper(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ReflectHelper.getInstance().doMethodProjectUnderNotificationHelper(false);
    }
}
