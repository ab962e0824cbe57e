package cn.lanvorio.androidapp.ble;

/**
 * BLE values shared by the GATT service, MainMobileProcessor and the device selection.
 */
public class BLEConstant {

    /**
     * Address of the device to connect to: loaded from the preferences by MainMobileProcessor, or
     * set when a device is chosen in BLESelectDialog. MobileBluetoothManager connects to it once
     * the service is bound.
     */
    public static String BLE_ADDRESS;

    // Broadcasts of BluetoothLeService; MainMobileProcessor listens for the same strings.
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    /**
     * The standard descriptor that switches a characteristic's notifications on.
     */
    public final static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
