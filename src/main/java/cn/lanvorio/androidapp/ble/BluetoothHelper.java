package cn.lanvorio.androidapp.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * Lazily created singleton. initialize(context) must run before the adapter or the feature checks
 * are used. getInstance is unsynchronized, so it is meant to be reached from one thread.
 */
public class BluetoothHelper {

    private static BluetoothHelper instance;

    private BluetoothAdapter mBluetoothAdapter;

    private ScanListener mScanListener;

    // 用于发送扫描结果
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mScanListener != null) {
                if (msg.what == 1) {
                    Object[] result = (Object[]) msg.obj;
                    mScanListener.onLeScan((BluetoothDevice) result[0], msg.arg1, (byte[]) result[1]);
                } else if (msg.what == 2) {
                    mScanListener.onLeFinishScan();
                }
            }
        }
    };
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Each message carries its own result.
            mHandler.obtainMessage(1, rssi, 0, new Object[]{device, scanRecord}).sendToTarget();
        }
    };
    private boolean mScanning;

    private boolean mAutoConnect;
    private Context mContext;

    private BluetoothHelper() {
    }

    public static BluetoothHelper getInstance() {
        if (instance == null) {
            instance = new BluetoothHelper();
        }
        return instance;
    }

    public void initialize(Context context) {
        mContext = context;
        final BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    public boolean isBluetoothNormal() {
        // This is false when the device has no Bluetooth adapter.
        return mBluetoothAdapter != null;
    }

    public boolean isEnabled() {
        // Needs initialize() and a non-null adapter. Check isBluetoothNormal first, or this throws
        // NullPointerException.
        return mBluetoothAdapter.isEnabled();
    }

    public boolean isSupportBLE() {
        // Needs initialize() to have stored a context.
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * set auto-connect flag
     *
     * @param autoConnect
     */
    public void setAutoConnect(boolean autoConnect) {
        mAutoConnect = autoConnect;
    }

    /**
     * scan ble device and report results to the scan listener
     *
     * @param enable
     */
    public void scanLeDevice(boolean enable) {
        // Enabling scans for 10 seconds, then stops and sends message 2. Disabling stops at once.
        // Either removes the timer of an earlier scan.
        mHandler.removeCallbacksAndMessages(mLeScanCallback);
        if (enable) {
            mScanning = true;
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    mHandler.obtainMessage(2).sendToTarget();
                }
            }, mLeScanCallback, SystemClock.uptimeMillis() + 10000L);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * scan ble device with the given callback, restarting while auto-connect is set
     *
     * @param enable
     */
    public void scanLeDevice(final boolean enable, final BluetoothAdapter.LeScanCallback callback) {
        // Each scan stops after 10 seconds and, while auto-connect is set, restarts with the same
        // callback. Starting or stopping removes the timer already posted for that callback.
        mHandler.removeCallbacksAndMessages(callback);
        if (enable) {
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    mBluetoothAdapter.stopLeScan(callback);
                    if (mAutoConnect) {
                        scanLeDevice(true, callback);
                    }
                }
            }, callback, SystemClock.uptimeMillis() + 10000L);
            mBluetoothAdapter.startLeScan(callback);
        } else {
            mBluetoothAdapter.stopLeScan(callback);
        }
    }

    /**
     * set scan result callback
     *
     * @param scanListener
     */
    public void setScanListener(ScanListener scanListener) {
        this.mScanListener = scanListener;
    }

    /**
     * @return whether service is scanning now
     */
    public boolean isScanning() {
        return mScanning;
    }

    public interface ScanListener {
        void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);

        void onLeFinishScan();
    }
}
