package cn.lanvorio.androidapp.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import cn.lanvorio.androidapp.ble.BLEConstant;
import cn.lanvorio.androidapp.helper.WeLog;

import java.util.List;
import java.util.UUID;

/**
 * Holds the GATT connection to one device, bound by MobileBluetoothManager. Every GATT event is
 * sent on as a broadcast (BLEConstant.ACTION_*), which MainMobileProcessor receives; the bytes a
 * device notifies travel in BLEConstant.EXTRA_DATA.
 */
public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private boolean mConnected;

    private final IBinder mBinder = new LocalBinder();

    /**
     * GATT callbacks arrive off the main thread; each one only changes the state and broadcasts.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnected = true;
                WeLog.d(TAG, "设备已连接");
                broadcastUpdate(BLEConstant.ACTION_GATT_CONNECTED);
                // Services are looked up as soon as the link is up.
                WeLog.d(TAG, "discoverServices " + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnected = false;
                WeLog.d(TAG, "设备已断开");
                broadcastUpdate(BLEConstant.ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(BLEConstant.ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                WeLog.d(TAG, "查找服务失败 status = " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastUpdate(BLEConstant.ACTION_DATA_AVAILABLE, characteristic);
        }
    };

    private void broadcastUpdate(final String action) {
        sendBroadcast(new Intent(action));
    }

    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        // A copy, so a later value written to the same characteristic does not change this one.
        byte[] data = characteristic.getValue();
        intent.putExtra(BLEConstant.EXTRA_DATA, data != null ? data.clone() : null);
        sendBroadcast(intent);
    }

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The connection is closed when the last client unbinds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        close();
        return super.onUnbind(intent);
    }

    /**
     * @return false when the phone has no Bluetooth adapter
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                WeLog.e(TAG, "没有蓝牙服务");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            WeLog.e(TAG, "没有蓝牙适配器");
            return false;
        }
        return true;
    }

    /**
     * Starts connecting; the result is reported by the ACTION_GATT_CONNECTED or
     * ACTION_GATT_DISCONNECTED broadcast.
     *
     * @return false without an adapter or an address
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            WeLog.d(TAG, "蓝牙未初始化或没有设备地址");
            return false;
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // An earlier connection of this service is given up first.
        close();
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        WeLog.d(TAG, "正在连接 " + address);
        return true;
    }

    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            WeLog.d(TAG, "蓝牙未初始化");
            return;
        }
        mBluetoothGatt.disconnect();
    }

    private void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            WeLog.d(TAG, "蓝牙未初始化");
            return;
        }
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Switches notifications on or off, on the phone and, through the characteristic's
     * configuration descriptor, on the device.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            WeLog.d(TAG, "蓝牙未初始化");
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                UUID.fromString(BLEConstant.CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Valid only after ACTION_GATT_SERVICES_DISCOVERED.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) return null;
        return mBluetoothGatt.getServices();
    }
}
