/*
 * Stand-in for the heat-therapy device (its Bluetooth LE side), for running the app under
 * Robolectric, where there is no radio and no device. It is not the device's firmware: it keeps
 * the device's protocol as the app's MobileBluetoothManager speaks it, through Robolectric's
 * Bluetooth shadows.
 *
 * - It advertises (every ADVERTISE_INTERVAL ms on the main looper, while switched on and not
 *   connected) to every LE scan the phone has started, as one device, ADDRESS / NAME.
 * - It accepts a GATT connection (BluetoothDevice.connectGatt) with one service that holds the
 *   characteristic 0000fff6-0000-1000-8000-00805f9b34fb (write, notify, with the notification
 *   switch, descriptor 0x2902). Once the phone switched notifications on, it answers the frames
 *   the phone writes, as notifications:
 *     -11 (auth)        -> -21 with its version (bytes 2, 3: hundreds and units, negated)
 *     -13 (get control) -> -23 with its status
 *     -12 (control)     -> it takes state, time, temperatures and project from the frame, -22
 *   and sends its own -12 status frame when it stops: its time ran out, or its stop key
 *   (pressStop) was pressed. The phone answers those with -22.
 * - A status frame: 123, command, state (-1 running, -2 paused, -3 stopped), -minutes, -seconds,
 *   four -temperatures, bytes 13/14 the project as the phone sent it, 125; 19 bytes.
 * While running, its time counts down on the main looper's clock.
 */
package cn.lanvorio.stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class StubDevice {

    public static final String ADDRESS = "C4:7F:51:0A:10:01";
    public static final String NAME = "LANVORIO-HT";
    public static final int VERSION = 1;
    public static final int STATE_RUNNING = -1;
    public static final int STATE_PAUSED = -2;
    public static final int STATE_STOPPED = -3;

    private static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long ADVERTISE_INTERVAL = 500L;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice mDevice;
    private final BluetoothGattService mService;
    private final BluetoothGattCharacteristic mCharacteristic;
    private final BluetoothGattDescriptor mClientConfig;

    private boolean mSwitchedOn;
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mPhone;
    private boolean mNotifying;

    private int mState = STATE_STOPPED;
    private int mTime;
    private long mRunningSince;
    private final int[] mTemps = new int[4];
    private byte mProjectHigh = 1;
    private byte mProjectLow;
    private final ArrayList<byte[]> mReceived = new ArrayList<>();

    /**
     * Switches a stand-in device on beside the phone of the running Robolectric application.
     * Robolectric's phone by default neither declares Bluetooth LE nor binds the app's own
     * services (-Drobolectric.bindRealServices); a real phone does both, and the app reaches the
     * device only through its bound BluetoothLeService, so both are set here.
     */
    public static StubDevice install() {
        System.setProperty("robolectric.bindRealServices", "true");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        StubDevice device = new StubDevice();
        device.switchOn();
        return device;
    }

    private StubDevice() {
        // The adapter's device cache hands the app this same object for ADDRESS.
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice shadowDevice = shadowOf(mDevice);
        shadowDevice.setName(NAME);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                accept(gatt);
            }
        });
        mService = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mCharacteristic = new BluetoothGattCharacteristic(CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        mClientConfig = new BluetoothGattDescriptor(CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        mCharacteristic.addDescriptor(mClientConfig);
        mService.addCharacteristic(mCharacteristic);
    }

    public void switchOn() {
        mSwitchedOn = true;
        mHandler.removeCallbacks(mAdvertise);
        mHandler.post(mAdvertise);
    }

    /**
     * The device goes off: the connection drops (the phone is told) and it stops advertising.
     */
    public void switchOff() {
        mSwitchedOn = false;
        mHandler.removeCallbacks(mAdvertise);
        mHandler.removeCallbacks(mTimeUp);
        if (mGatt != null) {
            shadowOf(mGatt).notifyDisconnection(ADDRESS);
        }
    }

    /**
     * The device's own stop key: it stops and reports it with a -12 status frame.
     */
    public void pressStop() {
        stopRunning();
        mState = STATE_STOPPED;
        notifyPhone(status(-12));
    }

    public boolean isConnected() {
        return mGatt != null;
    }

    public int getState() {
        return mState;
    }

    /**
     * Seconds left, counted down while running.
     */
    public int getTime() {
        if (mState == STATE_RUNNING) {
            return Math.max(0, mTime - (int) ((SystemClock.uptimeMillis() - mRunningSince) / 1000));
        }
        return mTime;
    }

    public int[] getTemps() {
        return mTemps.clone();
    }

    /**
     * The project as bytes 13 and 14 give it: -1 for none.
     */
    public int getProjectId() {
        return mProjectHigh == 1 ? -1 : -mProjectHigh * 100 - mProjectLow;
    }

    /**
     * Every frame the phone wrote, in order.
     */
    public ArrayList<byte[]> getReceivedFrames() {
        return new ArrayList<>(mReceived);
    }

    private final Runnable mAdvertise = new Runnable() {
        @Override
        public void run() {
            if (!mSwitchedOn) return;
            if (mGatt != null && shadowOf(mGatt).isClosed()) {
                // the phone closed the link without a disconnect
                mGatt = null;
                mPhone = null;
                mNotifying = false;
            }
            if (mGatt == null) {
                byte[] record = advertisingRecord();
                for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(
                        shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
                    scan.onLeScan(mDevice, -50, record);
                }
            }
            mHandler.postDelayed(this, ADVERTISE_INTERVAL);
        }
    };

    private final Runnable mTimeUp = new Runnable() {
        @Override
        public void run() {
            mTime = 0;
            mState = STATE_STOPPED;
            notifyPhone(status(-12));
        }
    };

    /**
     * Flags, then the complete local name.
     */
    private byte[] advertisingRecord() {
        byte[] name = NAME.getBytes();
        byte[] record = new byte[3 + 2 + name.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (name.length + 1);
        record[4] = 0x09;
        System.arraycopy(name, 0, record, 5, name.length);
        return record;
    }

    /**
     * A new connection from the phone: accepted while switched on, with the device's service to
     * discover. Its callbacks pass through the device, which sees what the phone writes.
     */
    private void accept(final BluetoothGatt gatt) {
        if (!mSwitchedOn) return;
        final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        final BluetoothGattCallback phone = shadowGatt.getGattCallback();
        shadowGatt.addDiscoverableService(mService);
        shadowGatt.allowCharacteristicNotification(mCharacteristic);
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED && g == mGatt) {
                    mGatt = null;
                    mPhone = null;
                    mNotifying = false;
                }
                phone.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                if (descriptor.getUuid().equals(CLIENT_CONFIG_UUID)) {
                    mNotifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                phone.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                // Read at once: the phone may write again (its retry thread) before the device
                // handles this frame on the main looper.
                final byte[] frame = characteristic.getValue().clone();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        receive(frame);
                    }
                });
                phone.onCharacteristicWrite(g, characteristic, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
                phone.onCharacteristicChanged(g, characteristic);
            }
        });
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mSwitchedOn || shadowGatt.isClosed()) return;
                mGatt = gatt;
                mPhone = shadowGatt.getGattCallback();
                shadowGatt.notifyConnection(ADDRESS);
            }
        });
    }

    private void receive(byte[] frame) {
        if (mGatt == null || frame.length != 19 || frame[0] != 123 || frame[18] != 125) return;
        mReceived.add(frame);
        switch (frame[1]) {
            case -11:
                notifyPhone(frame(-21, (byte) -(VERSION / 100), (byte) -(VERSION % 100)));
                break;
            case -13:
                notifyPhone(status(-23));
                break;
            case -12:
                control(frame);
                notifyPhone(frame(-22));
                break;
            default:
                // -22: the phone acknowledged a status frame
                break;
        }
    }

    /**
     * Takes the frame's state, time, temperatures and project; time counts down while running.
     */
    private void control(byte[] frame) {
        stopRunning();
        mState = frame[2];
        mTime = -frame[3] * 60 - frame[4];
        for (int i = 0; i < mTemps.length; i++) {
            mTemps[i] = -frame[5 + i];
        }
        mProjectHigh = frame[13];
        mProjectLow = frame[14];
        if (mState == STATE_RUNNING) {
            mRunningSince = SystemClock.uptimeMillis();
            mHandler.postDelayed(mTimeUp, mTime * 1000L);
        }
    }

    private void stopRunning() {
        mTime = getTime();
        mHandler.removeCallbacks(mTimeUp);
    }

    private byte[] status(int command) {
        int time = getTime();
        byte[] value = frame(command, (byte) mState, (byte) -(time / 60), (byte) -(time % 60));
        for (int i = 0; i < mTemps.length; i++) {
            value[5 + i] = (byte) -mTemps[i];
        }
        value[13] = mProjectHigh;
        value[14] = mProjectLow;
        return value;
    }

    private static byte[] frame(int command, byte... data) {
        byte[] value = new byte[19];
        value[0] = 123;
        value[1] = (byte) command;
        System.arraycopy(data, 0, value, 2, data.length);
        value[18] = 125;
        return value;
    }

    /**
     * A notification on the characteristic, when the phone switched them on.
     */
    private void notifyPhone(byte[] value) {
        if (mGatt == null || !mNotifying) return;
        mCharacteristic.setValue(value);
        mPhone.onCharacteristicChanged(mGatt, mCharacteristic);
    }
}
