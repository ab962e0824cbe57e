/*
 * Holds a singleton link to the BLE device through a bound BluetoothLeService. It sends and parses
 * 19-byte frames that open with 123 and close with 125 over one GATT characteristic. Requests are
 * kept in mRequestMap under their command byte, and a RetryThread resends them every 3 seconds
 * until a reply removes them. The expected flow is initialize, bindService, setGattCharacteristic,
 * then sendAuthData. A -21 reply with version 1 starts the retry thread and asks for control
 * status with -13. A -23 reply marks the status as received, and after that other queued requests
 * go out.
 */
package cn.lanvorio.androidapp.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.SparseArray;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.activity.ControlActivity;
import cn.lanvorio.androidapp.helper.ActivityStackHelper;
import cn.lanvorio.androidapp.helper.ProjectUnderNotificationHelper;
import cn.lanvorio.androidapp.helper.SharedPreferencesHelper;
import cn.lanvorio.androidapp.helper.ToastHelper;
import cn.lanvorio.androidapp.helper.WeLog;
import cn.lanvorio.androidapp.service.BluetoothLeService;

import java.util.List;

public class MobileBluetoothManager {

    private static MobileBluetoothManager instance;

    private static final String TAG = MobileBluetoothManager.class.getSimpleName();

    private SharedPreferencesHelper mSharedPreferencesHelper;
    private BluetoothGattCharacteristic mGattCharacteristic;
    private BluetoothLeService mBluetoothLeService;
    /**
     * Pending request frames keyed by command byte. An entry stays until removeRequest or a clear,
     * and the retry thread resends it in the meantime.
     */
    private SparseArray<byte[]> mRequestMap = new SparseArray<>();
    private Object mLock = new Object();
    private RetryThread mRetryThread;
    /**
     * Set only by a -21 reply. sendRequestData, sendResponseData and the retry loop all need it
     * true.
     */
    private boolean mVersionCorrect;
    /**
     * Set by a -23 reply. Until then sendRequestData writes only -13 frames, and the retry thread
     * resends only -13 and -11.
     */
    private boolean mGetControlAlready;
    /**
     * Holds the result of bindService, so unbindService unbinds only after a bind that succeeded.
     */
    private boolean mBound;
    private Context mContext;

    private MobileBluetoothManager() {

    }

    public void initialize(Context context) {
        mContext = context;
        mSharedPreferencesHelper = new SharedPreferencesHelper(context, "LANVORIO");
    }

    public void setGattCharacteristic(BluetoothGattCharacteristic characteristic) {
        mGattCharacteristic = characteristic;
        // Without a bound service, the characteristic is stored but notifications are not turned
        // on here.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.setCharacteristicNotification(mGattCharacteristic, true);
        }
    }

    public static MobileBluetoothManager getInstance() {
        if (instance == null) {
            instance = new MobileBluetoothManager();
        }
        return instance;
    }

    public void parseData(byte[] value) {
        try {
            WeLog.d(TAG, "手机接收 = " + tran(value));
            if (!isDataValid(value)) {
                WeLog.d(TAG, "手机接收的数据格式不正确");
                return;
            }

            WeLog.d(TAG, "手机接收的数据格式正确");
            // The command is the signed byte value, so 0xEB reads as -21.
            int command = value[1];
            switch (command) {
                case -23:
                case -12: {
                    int state = value[2];
                    // Values arrive as negated bytes: value[3] = -2 and value[4] = -30 give 2*60 +
                    // 30 = 150.
                    int time = -value[3] * 60 - value[4];
                    // A value[13] of 1 means no project and is stored as -1. Otherwise, for
                    // example, -1 and -5 give 100 + 5 = 105.
                    int id = value[13] == 1 ? -1 : -value[13] * 100 - value[14];
                    // Byte 2 selects the state. -1 (running) and -2 (paused) store time,
                    // temperatures, the project id and, last, the state; -3 removes the keys. The
                    // notification changes only when ControlActivity is not on top.
                    if (state == -1 || state == -2) {
                        // time
                        mSharedPreferencesHelper.putInt("CURRENT_UNDER_PROJECT_TIME", time);
                        // temperature
                        String tempStore = -value[5] + "-" + -value[6] + "-" + -value[7] + "-" + -value[8];
                        // The four negated temperature bytes are joined with "-", for example
                        // "30-31-32-33".
                        mSharedPreferencesHelper.putString("CURRENT_UNDER_PROJECT_TEMP", tempStore);
                        mSharedPreferencesHelper.putLong("CURRENT_UNDER_PROJECT_ID", id);
                        mSharedPreferencesHelper.putInt("CURRENT_UNDER_PROJECT_STATE", state);
                        // show notification
                        if (!ControlActivity.class.getSimpleName().equals(
                                ActivityStackHelper.getInstance().getTopActivity())) {
                            ProjectUnderNotificationHelper.getInstance().show();
                        }
                    }
                    else if (state == -3) {
                        mSharedPreferencesHelper.remove("CURRENT_UNDER_PROJECT_ID");
                        mSharedPreferencesHelper.remove("CURRENT_UNDER_PROJECT_TIME");
                        mSharedPreferencesHelper.remove("CURRENT_UNDER_PROJECT_TEMP");
                        mSharedPreferencesHelper.remove("CURRENT_UNDER_PROJECT_STATE");
                        // hide notification
                        if (!ControlActivity.class.getSimpleName().equals(
                                ActivityStackHelper.getInstance().getTopActivity())) {
                            ProjectUnderNotificationHelper.getInstance().dismiss();
                        }
                    }
                    // A -12 frame is acknowledged with a -22 response. A -23 frame is taken as the
                    // answer to the -13 request and clears it from the pending map.
                    if (command == -12) {
                        getInstance().sendResponseData(-22);
                    }
                    if (command == -23) {
                        mGetControlAlready = true;
                        removeRequest(-13);
                    }
                }
                break;
                case -22:
                    // A -22 from the device acknowledges our -12 request, so that request stops
                    // being resent.
                    removeRequest(-12);
                    break;
                case -21: {
                    // Same negated encoding: bytes 0 and -1 give 0*100 + 1 = 1. A higher or lower
                    // version shows one of two update messages and leaves mVersionCorrect false,
                    // which blocks every further request.
                    int version = -value[2] * 100 - value[3];
                    if (version == 1) {
                        mVersionCorrect = true;
                        ToastHelper.toast(mContext, "验证成功");
                        // didAuthSuccess clears the pending map, including the -11 auth frame,
                        // before sendGetControlData queues -13, so the -13 entry survives.
                        didAuthSuccess();
                        sendGetControlData();
                    } else if (version > 1) {
                        mVersionCorrect = false;
                        ToastHelper.toast(mContext, R.string.activity_control_mobile_update);
                    } else {
                        mVersionCorrect = false;
                        ToastHelper.toast(mContext, R.string.activity_control_frame_update);
                    }
                }
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            WeLog.d(TAG, e.getMessage());
        }
    }

    public void sendGetControlData() {
        // Every frame has the same layout: 19 bytes, 123 first, 125 last, the command in byte 1
        // and zeros elsewhere unless set.
        byte[] value = new byte[19];
        value[0] = 123;
        value[1] = -13;
        value[18] = 125;
        sendRequestData(-13, value);
    }

    public boolean isConnected() {
        WeLog.d(TAG, "mBluetoothService " + mBluetoothLeService);
        WeLog.d(TAG, "mCharacter " + mGattCharacteristic);
        return mBluetoothLeService != null ? mBluetoothLeService.isConnected() : false;
    }

    public boolean isVersionCorrect() {
        return mVersionCorrect;
    }

    public boolean isFindCharacter() {
        return mGattCharacteristic != null;
    }
    public boolean isGetStatusFromRemote() {
        return mGetControlAlready;
    }

    /**
     * 发送数据
     */
    private void sendingLastPacket(byte[] value) {
        WeLog.d(TAG, "手机尝试发送信息");
        // With no service or no characteristic the write is skipped. A queued copy may still be
        // resent later by the retry thread.
        if (mBluetoothLeService != null && mGattCharacteristic != null) {
            WeLog.d(TAG, "手机正在发送信息");
            mGattCharacteristic.setValue(value);
            mBluetoothLeService.writeCharacteristic(mGattCharacteristic);
        }
    }

    private String tran(byte[] value) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length; i++) {
            sb.append(value[i] + " ");
        }
        return sb.toString();
    }

    /**
     * The auth frame is stored under -11 but written directly, because sendRequestData refuses
     * frames before the version is confirmed. Bytes 2 and 3 encode version 1 in the negated form
     * read by the -21 case.
     */
    public void sendAuthData() {
        synchronized (mLock) {
            if (isConnected() && isFindCharacter()) {
                byte[] value = new byte[19];
                value[0] = 123;
                value[1] = -11;
                value[2] = 0;
                value[3] = -1;
                value[18] = 125;
                mRequestMap.put(-11, value);
                WeLog.d(TAG, "手机发送验证消息");
                sendingLastPacket(value);
            }
        }
    }

    public void sendResponseData(int command) {
        // Responses are not stored in mRequestMap, so they are never resent.
        if (isConnected() && isVersionCorrect() && isFindCharacter()) {
            byte[] value = new byte[19];
            value[0] = 123;
            value[1] = (byte) command;
            value[18] = 125;
            this.sendingLastPacket(value);
            WeLog.d(TAG, "手机发送回复信息" + tran(value));
        }
    }

    public void sendRequestData(int command, byte[] value) {
        synchronized (mLock) {
            if (isConnected() && isFindCharacter() && isDataValid(value) && isVersionCorrect()) {
                WeLog.d(TAG, "手机发送请求信息 " + tran(value));
                mRequestMap.put(command, value);
                // Before control status arrives, only -13 is written at once. Other frames wait in
                // the map until the retry thread sends them after mGetControlAlready is set.
                if(mGetControlAlready || command == -13)
                    sendingLastPacket(value);
            }
        }
    }

    public boolean isDataValid(byte[] value) {
        // Checks only the length and the two frame markers, not the contents.
        return value != null && value.length == 19 && value[0] == 123
                && value[18] == 125;
    }

    public void didAuthSuccess() {
        mRequestMap.clear();
        // A new RetryThread starts on each successful auth. Its loop runs while isConnected and
        // isVersionCorrect both hold.
        mRetryThread = new RetryThread();
        mRetryThread.start();
    }

    public void didFindCharacter() {
        mRequestMap.clear();
    }

    public void didDisconnected() {
        if (mBluetoothLeService != null)
            mBluetoothLeService.disconnect();
        synchronized (mLock) {
            mRequestMap.clear();
        }
        // The interrupt wakes the retry thread from its sleep, and clearing mBluetoothLeService
        // below makes isConnected false for its loop check.
        if (mRetryThread != null && !mRetryThread.isInterrupted())
            mRetryThread.interrupt();
        mBluetoothLeService = null;
        mGattCharacteristic = null;
    }

    public void removeRequest(int command) {
        synchronized (mLock) {
            WeLog.d(TAG, "手机删除 " + command);
            mRequestMap.remove(command);
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothLeService == null)
            return null;
        return mBluetoothLeService.getSupportedGattServices();
    }

    public void unbindService() {
        try {
            if (mBound) {
                // mBound is cleared before unbinding, so a failed unbind is not attempted again.
                mBound = false;
                mContext.unbindService(mServiceConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void bindService() {
        try {
            Intent gattServiceIntent = new Intent(mContext, BluetoothLeService.class);
            mBound = mContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDestroy() {
        // Unbinding comes before didDisconnected, which clears mBluetoothLeService.
        unbindService();
        didDisconnected();
        mVersionCorrect = false;
        mGetControlAlready = false;
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            WeLog.d(TAG, "onServiceConnected");
            // Once bound, the service connects to the fixed BLEConstant.BLE_ADDRESS, but only if
            // its initialize call succeeds.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (mBluetoothLeService.initialize()) {
                mBluetoothLeService.connect(BLEConstant.BLE_ADDRESS);
            }
            WeLog.d(TAG, "mBluetoothLeService " + mBluetoothLeService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            WeLog.d(TAG, "onServiceDisconnected");
            // Dropping the reference makes isConnected false and makes sends skip their writes
            // until the service binds again.
            mBluetoothLeService = null;
        }
    };

    /**
     * Each pass sleeps 3 seconds, then resends the pending frames while holding mLock. Before
     * control status arrives only -13 and -11 are resent. The loop condition is checked after each
     * pass, and any exception, including an interrupt, is printed and the loop goes on.
     */
    private class RetryThread extends Thread {
        @Override
        public void run() {
            while (isConnected() && isVersionCorrect()) {
                try {
                    Thread.sleep(3000L);
                    synchronized (mLock) {
                        WeLog.d(TAG, "手机检查是否存在重发信息");
                        for (int i = 0; i < mRequestMap.size(); i++) {
                            int key = mRequestMap.keyAt(i);
                            if(mGetControlAlready || key == -13 || key == -11) {
                                WeLog.d(TAG, "手机重发数据 " + tran(mRequestMap.get(key)));
                                sendingLastPacket(mRequestMap.get(key));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
