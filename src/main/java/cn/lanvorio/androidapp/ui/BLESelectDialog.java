/*
 * Shows a list of nearby Bluetooth LE devices found by a ten-second scan and connects to the one
 * the user taps. onCreate sets up the list and adapter, then initBLE starts the scan, whose
 * callback adds each result on the main thread. A tap stores the device address, rebinds the
 * MobileBluetoothManager service, stops the scan and closes the dialog. If the device has no
 * Bluetooth adapter or it is turned off, the dialog dismisses itself without scanning.
 */
package cn.lanvorio.androidapp.ui;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.lanvorio.androidapp.adapter.LeDeviceListAdapter;
import cn.lanvorio.androidapp.ble.BLEConstant;
import cn.lanvorio.androidapp.ble.MobileBluetoothManager;
import cn.lanvorio.androidapp.helper.WeLog;
import cn.lanvorio.androidapp.mobile.R;

/**
 * 选择连接的蓝牙设备
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BLESelectDialog extends Dialog {
    private static final String TAG = BLESelectDialog.class.getSimpleName();
    /**
     * In milliseconds: 10000 ms is ten seconds.
     */
    private static final long SCAN_PERIOD = 10000;

    private BluetoothAdapter mBluetoothAdapter;

    private ListView mListView;
    private LeDeviceListAdapter mAdapter;

    /**
     * The same instance must go to stopLeScan as to startLeScan, or the scan is not stopped.
     */
    private BluetoothAdapter.LeScanCallback mScanCallback;

    public BLESelectDialog(Context context) {
        super(context);
    }


    public BLESelectDialog(Context context, int themeResId) {
        super(context, themeResId);
    }


    protected BLESelectDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_dialog_activity_control_ble_select);

        mListView = (ListView) findViewById(R.id.activity_control_ble_select_dialog_lv);

        mAdapter = new LeDeviceListAdapter(getContext());

        mListView.setAdapter(mAdapter);

        // Runs after the adapter is attached, because initBLE clears it and the scan callback
        // fills it.
        initBLE();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BluetoothDevice item = (BluetoothDevice) mAdapter.getItem(position);
                // Connects to the chosen device the way MainMobileProcessor reconnects: the bound
                // service connects to BLE_ADDRESS, which is saved once the characteristic is found.
                BLEConstant.BLE_ADDRESS = item.getAddress();
                // The current binding is torn down first, so bindService starts a fresh connection
                // with the new address.
                MobileBluetoothManager.getInstance().onDestroy();
                MobileBluetoothManager.getInstance().bindService();
                // Stopped before dismissing so results stop arriving for a list that is no longer
                // shown.
                mBluetoothAdapter.stopLeScan(mScanCallback);
                dismiss();
            }
        });
    }


    private void initBLE() {
        final BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth, which the check below handles.
        this.mBluetoothAdapter = manager.getAdapter();

        if (this.mBluetoothAdapter == null || !this.mBluetoothAdapter.isEnabled()) {
            this.dismiss();
        } else {
            // Clears any devices left from an earlier scan.
            mAdapter.clear();
            mScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    WeLog.d(TAG, "Name = " + device.getName());
                    // Called on a Bluetooth thread: the list changes on the main thread.
                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.addDevice(device);
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            };

            // Stop scanning once the scan period has elapsed
            Handler handler = new Handler();
            // The timer runs even if a device was already picked; then this stop call repeats one
            // already made.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBluetoothAdapter.stopLeScan(mScanCallback);
                }
            }, SCAN_PERIOD);

            // The scan starts only after the callback and the stop timer exist, so every scan has
            // an end.
            mBluetoothAdapter.startLeScan(this.mScanCallback);
        }
    }

}
