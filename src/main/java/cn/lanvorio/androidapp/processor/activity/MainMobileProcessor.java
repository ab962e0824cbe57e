/*
 * Drives the connection to a saved BLE device from one activity. initialize loads the saved
 * address into the shared static BLEConstant.BLE_ADDRESS and registers mGattUpdateReceiver for
 * four GATT actions. A connect broadcast stops scanning. Service discovery searches every service
 * for one characteristic UUID and then sends auth data, and data broadcasts pass their bytes to
 * parseData. onLeScan rebinds the service when a scanned address matches. Call initialize once
 * before onDestroy, which unregisters the receiver and drops the activity.
 */
package cn.lanvorio.androidapp.processor.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.ble.BLEConstant;
import cn.lanvorio.androidapp.ble.BluetoothHelper;
import cn.lanvorio.androidapp.ble.MobileBluetoothManager;
import cn.lanvorio.androidapp.helper.ProjectUnderNotificationHelper;
import cn.lanvorio.androidapp.helper.SharedPreferencesHelper;
import cn.lanvorio.androidapp.helper.ToastHelper;
import cn.lanvorio.androidapp.helper.WeLog;

import java.util.List;

/**
 * Routes GATT broadcasts to MobileBluetoothManager and rescans for the saved device address after
 * a disconnect. It is not a BaseProcessor; it opens the same "LANVORIO" preferences itself.
 */
public class MainMobileProcessor implements BluetoothAdapter.LeScanCallback {
  private static final String TAG = MainMobileProcessor.class.getSimpleName();

  private Activity mActivity;
  private SharedPreferencesHelper mSharedPreferencesHelper;

  public MainMobileProcessor(Activity context) {
    mActivity = context;
    mSharedPreferencesHelper = new SharedPreferencesHelper(context, "LANVORIO");
  }

  public void initialize() {
    // If this leaves BLE_ADDRESS null, the disconnect path skips the rescan and onLeScan never
    // matches.
    BLEConstant.BLE_ADDRESS = mSharedPreferencesHelper.getString("BLE_ADDRESS");
    mActivity.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
  }

  private void findCharacter(List<BluetoothGattService> services) {
    for (BluetoothGattService service : services) {
      List<BluetoothGattCharacteristic> characteristicList =
          service.getCharacteristics();
      for (final BluetoothGattCharacteristic characteristic : characteristicList) {
        // Compares against the UUID's lowercase string form; every service and characteristic is
        // visited, with no early exit.
        if ("0000fff6-0000-1000-8000-00805f9b34fb".equals(
            characteristic.getUuid().toString())) {
          // The address is saved only here, once a device proves to have the characteristic, so a
          // device without it is never written to preferences.
          mSharedPreferencesHelper.putString("BLE_ADDRESS", BLEConstant.BLE_ADDRESS);
          WeLog.d(TAG, "findCharacter");
          MobileBluetoothManager.getInstance().setGattCharacteristic(characteristic);
        }
      }
    }
    // When nothing matched, the toast is followed by a teardown; otherwise the manager is marked
    // found before sendAuthData runs.
    if (!MobileBluetoothManager.getInstance().isFindCharacter()) {
      ToastHelper.toast(mActivity, R.string.activity_control_ble_character_not_found);
      MobileBluetoothManager.getInstance().onDestroy();
    } else {
      MobileBluetoothManager.getInstance().didFindCharacter();
      MobileBluetoothManager.getInstance().sendAuthData();
    }
  }

  /**
   * Clears the same four project keys as onDestroy; keep both lists in step. A rescan starts only
   * when an address is known.
   */
  private void didDisConnected() {
    ToastHelper.toast(mActivity, R.string.activity_control_ble_disconnected);
    MobileBluetoothManager.getInstance().onDestroy();
    mSharedPreferencesHelper.remove("CURRENT_UNDER_PROJECT_ID");
    mSharedPreferencesHelper.remove("CURRENT_UNDER_PROJECT_TEMP");
    mSharedPreferencesHelper.remove("CURRENT_UNDER_PROJECT_TIME");
    mSharedPreferencesHelper.remove("CURRENT_UNDER_PROJECT_STATE");
    if (BLEConstant.BLE_ADDRESS != null) {
      // Auto-connect is switched on for the rescan and switched off again either by the connect
      // broadcast or by onLeScan on a match.
      BluetoothHelper.getInstance().setAutoConnect(true);
      BluetoothHelper.getInstance().scanLeDevice(true, this);
    }
    ProjectUnderNotificationHelper.getInstance().dismiss();
  }

  private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
        ToastHelper.toast(mActivity, R.string.activity_control_ble_connected);
        // Stops the rescan that didDisConnected may have started, since the device is connected
        // again.
        BluetoothHelper.getInstance().setAutoConnect(false);
        BluetoothHelper.getInstance().scanLeDevice(false, MainMobileProcessor.this);
      } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
        didDisConnected();
      } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
        List<BluetoothGattService> supportService =
            MobileBluetoothManager.getInstance().getSupportedGattServices();
        // A null service list is skipped, so the not-found teardown in findCharacter does not run
        // for it.
        if (supportService != null) findCharacter(supportService);
      } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
        Bundle bundle = intent.getExtras();
        // The raw bytes go to parseData unchanged; this branch expects the EXTRA_DATA entry in the
        // broadcast's extras.
        final byte[] data = bundle.getByteArray("com.example.bluetooth.le.EXTRA_DATA");
        MobileBluetoothManager.getInstance().parseData(data);
      }
    }
  };

  private IntentFilter makeGattUpdateIntentFilter() {
    final IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
    intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
    intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
    intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
    return intentFilter;
  }

  public void onDestroy() {
    BluetoothHelper.getInstance().setAutoConnect(false);
    // Stopping the scan first keeps onLeScan from rebinding the service after the teardown.
    BluetoothHelper.getInstance().scanLeDevice(false, this);
    MobileBluetoothManager.getInstance().onDestroy();
    mSharedPreferencesHelper.remove("CURRENT_UNDER_PROJECT_ID");
    mSharedPreferencesHelper.remove("CURRENT_UNDER_PROJECT_TEMP");
    mSharedPreferencesHelper.remove("CURRENT_UNDER_PROJECT_TIME");
    mSharedPreferencesHelper.remove("CURRENT_UNDER_PROJECT_STATE");
    // Android throws IllegalArgumentException when a receiver is unregistered without an earlier
    // registration, so onDestroy must follow initialize and must not run twice.
    mActivity.unregisterReceiver(mGattUpdateReceiver);
    mActivity = null;
  }

  @Override
  public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
    // String.equals returns false when BLE_ADDRESS is null, so nothing matches until an address is
    // known.
    if (device.getAddress().equals(BLEConstant.BLE_ADDRESS)) {
      BluetoothHelper.getInstance().setAutoConnect(false);
      BluetoothHelper.getInstance().scanLeDevice(false, this);

      // The old manager state is torn down before bindService, so the reconnect does not reuse it.
      MobileBluetoothManager.getInstance().onDestroy();
      MobileBluetoothManager.getInstance().bindService();
    }
  }
}
