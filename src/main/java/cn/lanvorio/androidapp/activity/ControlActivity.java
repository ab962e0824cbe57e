package cn.lanvorio.androidapp.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.ble.BluetoothHelper;
import cn.lanvorio.androidapp.ble.MobileBluetoothManager;
import cn.lanvorio.androidapp.dao.DaoHelper;
import cn.lanvorio.androidapp.dao.ProjectDao;
import cn.lanvorio.androidapp.helper.ToastHelper;
import cn.lanvorio.androidapp.helper.WeLog;
import cn.lanvorio.androidapp.ui.BLESelectDialog;

/**
 * The phone's control screen. Start, pause, continue and stop each send a control frame
 * (command -12) to the device and then update the screen through CommonControlActivity; without
 * a connected device, start offers BLESelectDialog. What the device reports is stored in the
 * "LANVORIO" preferences by MobileBluetoothManager.parseData, and this screen follows those keys;
 * the state it shows is stored there too (CURRENT_UNDER_PROJECT_STATE).
 */
public class ControlActivity extends CommonControlActivity implements View.OnClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = ControlActivity.class.getSimpleName();
    /**
     * Byte 2 of a control frame, as MobileBluetoothManager.parseData reads it.
     */
    private static final int STATE_START = -1;
    private static final int STATE_PAUSE = -2;
    private static final int STATE_STOP = -3;

    private SharedPreferences mPreferences;
    private Handler mHandler = new Handler();
    /**
     * The state the screen shows; set before startWork, pauseWork and stopWork store their keys,
     * so the listener can tell this screen's own changes from the device's.
     */
    private int mState = STATE_STOP;

    /**
     * Counts the remaining time down once a second while the device runs. At zero the device
     * ends the session itself and reports the stop.
     */
    private Runnable mCountDown = new Runnable() {
        @Override
        public void run() {
            if (mCircularTimer.getCurrentTime() > 0) {
                mCircularTimer.setCurrentTime(mCircularTimer.getCurrentTime() - 1);
                mHandler.postDelayed(this, 1000L);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStartBtn.setOnClickListener(this);
        mPauseBtn.setOnClickListener(this);
        mStopBtn.setOnClickListener(this);
        mPreferences = getSharedPreferences("LANVORIO", MODE_PRIVATE);
        mPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * A session already under way (the screen opened again, e.g. from the notification) is shown
     * with the values and state stored for it, under its project's name, and the device is asked
     * for its status: parseData stores its remaining time, which the listener shows.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mPreferences.contains("CURRENT_UNDER_PROJECT_ID")) {
            long id = mPreferences.getLong("CURRENT_UNDER_PROJECT_ID", -1L);
            if (mProject == null && id != -1L) {
                mProject = DaoHelper.getInstance().getSession().getProjectDao().queryBuilder()
                        .where(ProjectDao.Properties.Project_id.eq(id)).unique();
                if (mProject != null) {
                    getSupportActionBar().setTitle(mProject.getProject_name());
                }
            }
            showStoredValues();
            showSession(mPreferences.getInt("CURRENT_UNDER_PROJECT_STATE", STATE_START));
            MobileBluetoothManager.getInstance().sendGetControlData();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.activity_control_start_btn
                || (id == R.id.activity_control_pause_btn && mState == STATE_PAUSE)) {
            // start, or continue after a pause
            if (isPrepareForStart()) {
                if (isDeviceReady()) {
                    sendControlData(STATE_START);
                    setState(STATE_START);
                    startWork();
                } else {
                    offerDevice();
                }
            }
        } else if (id == R.id.activity_control_pause_btn) {
            sendControlData(STATE_PAUSE);
            setState(STATE_PAUSE);
            pauseWork();
        } else if (id == R.id.activity_control_stop_btn) {
            sendControlData(STATE_STOP);
            setState(STATE_STOP);
            stopWork(false);
        }
    }

    /**
     * Follows the keys parseData stores: time and temperatures, then the state of a running or
     * paused session, and all keys removed for a stop (also done when the connection ends). A stop
     * from the device keeps the values on the screen.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (!sharedPreferences.contains(key)) {
            if ("CURRENT_UNDER_PROJECT_ID".equals(key) && mState != STATE_STOP) {
                WeLog.d(TAG, "stopped by the device");
                setState(STATE_STOP);
                stopWork(true);
            }
        } else if ("CURRENT_UNDER_PROJECT_TIME".equals(key)) {
            mCircularTimer.setCurrentTime(sharedPreferences.getInt(key, 0));
        } else if ("CURRENT_UNDER_PROJECT_TEMP".equals(key)) {
            showStoredValues();
        } else if ("CURRENT_UNDER_PROJECT_STATE".equals(key)) {
            int state = sharedPreferences.getInt(key, STATE_STOP);
            if (state != mState && state != STATE_STOP) {
                WeLog.d(TAG, "state " + state + " from the device");
                showSession(state);
            }
        }
    }

    /**
     * Sends the screen's values in the layout parseData reads back: state, minutes and seconds,
     * four temperatures and the project id (bytes 13 and 14 as hundreds and units, or 1 in byte 13
     * without a project), each number negated.
     */
    private void sendControlData(int state) {
        int time = mCircularTimer.getCurrentTime();
        byte[] value = new byte[19];
        value[0] = 123;
        value[1] = -12;
        value[2] = (byte) state;
        value[3] = (byte) -(time / 60);
        value[4] = (byte) -(time % 60);
        for (int i = 0; i < mTempView.length; i++) {
            value[5 + i] = (byte) -mTempView[i].getValue();
        }
        if (mProject != null) {
            value[13] = (byte) -(mProject.getProject_id() / 100);
            value[14] = (byte) -(mProject.getProject_id() % 100);
        } else {
            value[13] = 1;
        }
        value[18] = 125;
        MobileBluetoothManager.getInstance().sendRequestData(-12, value);
    }

    /**
     * Frames are sent only over a connection whose characteristic is found and whose version
     * check passed; sendRequestData drops them otherwise.
     */
    private boolean isDeviceReady() {
        MobileBluetoothManager manager = MobileBluetoothManager.getInstance();
        return manager.isConnected() && manager.isFindCharacter() && manager.isVersionCorrect();
    }

    /**
     * Offers the devices found by a scan, once the phone has Bluetooth LE and it is switched on.
     */
    private void offerDevice() {
        BluetoothHelper helper = BluetoothHelper.getInstance();
        if (!helper.isBluetoothNormal() || !helper.isSupportBLE()) {
            ToastHelper.toast(this, R.string.activity_control_ble_not_support);
        } else if (!helper.isEnabled()) {
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        } else {
            new BLESelectDialog(this).show();
        }
    }

    /**
     * A running or paused session that this screen did not start.
     */
    private void showSession(int state) {
        setState(state);
        showUnderWay();
        if (state == STATE_PAUSE) {
            pauseWork();
        }
    }

    /**
     * The views of startWork, without storing the project or counting progress: for a session the
     * device reports.
     */
    private void showUnderWay() {
        mCircularTimer.setHint(R.string.view_circular_timer_remain_time);
        mPauseStopPanel.setVisibility(View.VISIBLE);
        mStartBtn.setVisibility(View.GONE);
        mPauseBtn.setText(R.string.activity_control_pause);
        mCircularTimer.setEnabled(false);
    }

    /**
     * Time and temperatures as pauseWork or parseData stored them, e.g. "40-40-0-0".
     */
    private void showStoredValues() {
        if (mPreferences.contains("CURRENT_UNDER_PROJECT_TIME")) {
            mCircularTimer.setCurrentTime(mPreferences.getInt("CURRENT_UNDER_PROJECT_TIME", 0));
        }
        String temp = mPreferences.getString("CURRENT_UNDER_PROJECT_TEMP", null);
        if (temp != null) {
            String[] temps = temp.split("-");
            for (int i = 0; i < temps.length && i < mTempView.length; i++) {
                mTempView[i].setValue(Integer.parseInt(temps[i]));
            }
        }
    }

    /**
     * Keeps the countdown running only while started, stores the state, and shows it in the status
     * line.
     */
    private void setState(int state) {
        mState = state;
        mPreferences.edit().putInt("CURRENT_UNDER_PROJECT_STATE", state).apply();
        mHandler.removeCallbacks(mCountDown);
        if (state == STATE_START) {
            mHandler.postDelayed(mCountDown, 1000L);
            mStatusIcon.setImageResource(R.drawable.activity_control_status_under);
            mStatusText.setText(R.string.activity_control_status_under);
        } else if (state == STATE_PAUSE) {
            mStatusIcon.setImageResource(R.drawable.activity_control_status_pause);
            mStatusText.setText(R.string.activity_control_status_pause);
        } else {
            mStatusIcon.setImageResource(R.drawable.activity_control_status_stop);
            mStatusText.setText(R.string.activity_control_status_stop);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mCountDown);
        mPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }
}
