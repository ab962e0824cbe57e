/*
 * Tests the Bluetooth frame rules on the shared MobileBluetoothManager instance: which 19-byte
 * frames pass isDataValid, what parseData writes to the "LANVORIO" preferences, which toasts the
 * version check raises, and that a control request waits until the device has answered. It also
 * covers scan delivery and stopping in BluetoothHelper, HeatTable lookups, and the bit layout used
 * by BLEDataBuilder and BLEDataParser. Every frame comes from the frame helper, which fixes start
 * byte 123 and end byte 125, so each test varies only the command and payload. Because the manager
 * is obtained through getInstance, tearDown calls onDestroy on it after each test.
 */
package cn.lanvorio.androidapp.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.activity.CommonMainActivity;
import cn.lanvorio.androidapp.core.HeatTable;
import cn.lanvorio.stub.device.StubDevice;
import cn.lanvorio.stub.server.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The frame rules of MobileBluetoothManager, and HeatTable, BLEDataBuilder, BLEDataParser and
 * BluetoothHelper's scans.
 */
@RunWith(RobolectricTestRunner.class)
public class BleFrameRulesTest {

    /**
     * Every test works on the object getInstance returns, so anything a test leaves in it is only
     * reset by the onDestroy call in tearDown.
     */
    private final MobileBluetoothManager mManager = MobileBluetoothManager.getInstance();

    @After
    public void tearDown() {
        // JUnit runs this after each test, including one whose assertion threw, so the manager's
        // teardown always follows.
        mManager.onDestroy();
    }

    @Test
    public void onlyNineteenBytesBetween123And125AreValid() {
        // A -22 frame from the helper has the right length and both markers, so it is the baseline
        // that the later frames break one rule at a time.
        assertTrue(mManager.isDataValid(frame(-22)));
        assertFalse(mManager.isDataValid(null));
        // One byte shorter than the 19 the helper builds, with no markers set at all.
        assertFalse(mManager.isDataValid(new byte[18]));
        byte[] start = frame(-22);
        // Only byte 0 changes, from 123 to 124; the length and the end marker stay valid, so this
        // isolates the start-marker check.
        start[0] = 124;
        assertFalse(mManager.isDataValid(start));
        byte[] end = frame(-22);
        // Only the end marker at index 18 changes, from 125 to 0.
        end[18] = 0;
        assertFalse(mManager.isDataValid(end));
    }

    @Test
    public void parseDataStoresEachStateTheDeviceReports() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("LANVORIO", Context.MODE_PRIVATE);
        // The manager reads this -12 payload as project 105, 600 seconds and state -1; the asserts
        // below check the three keys it writes.
        mManager.parseData(frame(-12, -1, -10, 0, -45, 0, 0, 0, 0, 0, 0, 0, -1, -5));
        assertEquals(105, prefs.getLong("CURRENT_UNDER_PROJECT_ID", -2));
        assertEquals(600, prefs.getInt("CURRENT_UNDER_PROJECT_TIME", 0));
        assertEquals(-1, prefs.getInt("CURRENT_UNDER_PROJECT_STATE", 0));

        // A -23 frame overwrites the time and state and stores its four temperatures as one
        // hyphen-joined string.
        mManager.parseData(frame(-23, -2, -2, -30, -45, -40, 0, 0));
        assertEquals(150, prefs.getInt("CURRENT_UNDER_PROJECT_TIME", 0));
        assertEquals("45-40-0-0", prefs.getString("CURRENT_UNDER_PROJECT_TEMP", null));
        assertEquals(-2, prefs.getInt("CURRENT_UNDER_PROJECT_STATE", 0));

        // A -12 frame with a broken end marker must be ignored, so the project id written by the
        // first frame is still present afterwards.
        byte[] broken = frame(-12, -3);
        broken[18] = 0;
        mManager.parseData(broken);
        assertTrue(prefs.contains("CURRENT_UNDER_PROJECT_ID"));

        // With a valid end marker and -3 as its first payload byte, the same command removes the
        // id, time and temperature keys.
        mManager.parseData(frame(-12, -3));
        assertFalse(prefs.contains("CURRENT_UNDER_PROJECT_ID") || prefs.contains("CURRENT_UNDER_PROJECT_TIME")
                || prefs.contains("CURRENT_UNDER_PROJECT_TEMP"));

        // 1 in byte 13: no project
        mManager.parseData(frame(-12, -1, -10, 0, -45, 0, 0, 0, 0, 0, 0, 0, 1, 0));
        // getLong's default here is -2, so reading -1 shows that a value was written, not that the
        // key is missing.
        assertEquals(-1, prefs.getLong("CURRENT_UNDER_PROJECT_ID", -2));
        // Sends the clearing frame again so that no project keys stay in the preferences.
        mManager.parseData(frame(-12, -3));
    }

    @Test
    public void onlyVersionOneIsAccepted() {
        Context context = RuntimeEnvironment.getApplication();
        // The three -21 frames differ only in byte 3, and each value there gives its own
        // isVersionCorrect result and toast.
        mManager.parseData(frame(-21, 0, -2));
        assertFalse(mManager.isVersionCorrect());
        // ShadowToast keeps only the latest toast, so each assertion checks the toast raised by
        // the parseData call just before it.
        assertEquals(context.getString(R.string.activity_control_mobile_update), ShadowToast.getTextOfLatestToast());
        mManager.parseData(frame(-21, 0, 0));
        assertFalse(mManager.isVersionCorrect());
        assertEquals(context.getString(R.string.activity_control_frame_update), ShadowToast.getTextOfLatestToast());
        mManager.parseData(frame(-21, 0, -1));
        // -1 in byte 3 is the only value of the three that is accepted, and it raises the success
        // toast.
        assertTrue(mManager.isVersionCorrect());
        assertEquals("验证成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void requestsGoOutOnlyAfterTheDeviceAnsweredGetControl() throws Exception {
        // Called for its side effect only; the returned server is not used here.
        StubServer.shared();
        StubDevice device = StubDevice.install();
        // The shadow adapter is switched on so that the activity and the manager see Bluetooth as
        // enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The main screen is created first; the end of this test checks that destroying it removes
        // the device scan.
        ActivityController<CommonMainActivity> main = Robolectric.buildActivity(CommonMainActivity.class).setup();
        // The static address is set before bindService so the manager connects to the StubDevice
        // address.
        BLEConstant.BLE_ADDRESS = StubDevice.ADDRESS;
        mManager.bindService();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // runOneTask steps the main looper one task at a time, for at most 1000 tasks, and stops
        // the moment authentication succeeds. Draining the whole queue could also deliver the
        // device's -23 answer, which would defeat the check below.
        for (int i = 0; i < 1000 && !mManager.isVersionCorrect(); i++) {
            looper.runOneTask();
        }
        // authenticated, -13 sent, its -23 not yet arrived: the control request waits
        assertFalse(mManager.isGetStatusFromRemote());
        // Sent before the -23 answer arrives, so the next assertion expects the last bytes written
        // to the GATT to still carry the -13 command at index 1.
        mManager.sendRequestData(-12, frame(-12, -1, -10, 0, -45, 0, 0, 0, 0, 0, 0, 0, 1, 0));
        // The last GATT in the shadow device's list is the connection the manager opened most
        // recently.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(StubDevice.ADDRESS)).getBluetoothGatts();
        assertEquals(-13, shadowOf(gatts.get(gatts.size() - 1)).getLatestWrittenBytes()[1]);

        // after -23 the retry thread (every 3 s) sends it
        long deadline = System.currentTimeMillis() + 10000;
        // Because the retry thread runs on real time, this loop sleeps in real 50 ms steps and
        // also idles the looper, giving up after 10 s of wall time.
        while (device.getState() != StubDevice.STATE_RUNNING && System.currentTimeMillis() < deadline) {
            looper.idle();
            Thread.sleep(50);
        }
        assertTrue(mManager.isGetStatusFromRemote());
        assertEquals(StubDevice.STATE_RUNNING, device.getState());
        // 600 is the time in the -12 request queued earlier, which shows that the delayed request
        // itself reached the device.
        assertEquals(600, device.getTime());

        // the device goes away and the main screen closes: no scan for it stays on
        device.switchOff();
        looper.idle();
        // After the device switches off, a scan callback is registered to look for it again.
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        main.pause().stop().destroy();
        // Destroying the main screen removes that callback, so no scan is left running for the
        // lost device.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void everyScanResultReachesTheListenerAndAStoppedScanStaysStopped() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothHelper helper = BluetoothHelper.getInstance();
        final List<BluetoothDevice> found = new ArrayList<>();
        helper.setScanListener(new BluetoothHelper.ScanListener() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                found.add(device);
            }

            @Override
            public void onLeFinishScan() {
            }
        });
        // Starting the scan registers one callback with the shadow adapter, and the next line
        // takes that one.
        helper.scanLeDevice(true);
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getLeScanCallbacks().iterator().next();
        // two results before the main thread handles the first
        BluetoothDevice first = adapter.getRemoteDevice("C4:7F:51:0A:10:02");
        BluetoothDevice second = adapter.getRemoteDevice("C4:7F:51:0A:10:03");
        scan.onLeScan(first, -60, new byte[0]);
        // Both results are delivered before the main looper runs, so the listener must receive a
        // queued copy of each, not only the newest one.
        scan.onLeScan(second, -70, new byte[0]);
        // idle runs every task now due on the main looper, which hands both queued results to the
        // listener in order.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(first, second), found);
        helper.scanLeDevice(false);
        // The listener is cleared so the auto-connect part below reports to no one.
        helper.setScanListener(null);

        // stopped while auto-connect is on, a scan with a callback does not start again
        BluetoothAdapter.LeScanCallback callback = (device, rssi, scanRecord) -> { };
        helper.setAutoConnect(true);
        helper.scanLeDevice(true, callback);
        helper.scanLeDevice(false, callback);
        // Advancing the looper clock by 11 s lets any delayed restart that the stop should have
        // cancelled come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        helper.setAutoConnect(false);
        assertFalse(shadowOf(adapter).getLeScanCallbacks().contains(callback));
    }

    @Test
    public void heatTableInterpolatesBetweenItsPoints() {
        // filled by the app's start
        assertEquals(80, HeatTable.getSetValue(60));
        // 42 maps to 54 and 54 maps back to 42, so the forward and reverse lookups agree on this
        // point.
        assertEquals(54, HeatTable.getSetValue(42));
        assertEquals(42, HeatTable.getAntiSetValue(54));
        // For inputs the table does not map, 53 in the reverse lookup and 29 in the forward one,
        // the result is 0.
        assertEquals(0, HeatTable.getAntiSetValue(53));
        assertEquals(0, HeatTable.getSetValue(29));
    }

    @Test
    public void builderPacksCommandAndVersionAndParserReadsTheCommandBits() {
        // The command fills the top five bits of the first byte, so command 1 with version 3 gives
        // 00001000 00000011, which is 8 and 3.
        assertArrayEquals(new byte[]{8, 3}, new BLEDataBuilder().setCommand(1).setVersion(3).buildAuthSendData(0));
        // "10101" + "0000000001": the first byte 10101000
        assertArrayEquals(new byte[]{-88, 1}, new BLEDataBuilder().setCommand(21).setVersion(1).buildAuthSendData(0));
        // "01100100" + "01100100": the five bits after the first eight are 01100
        BLEDataModel model = new BLEDataParser().parse(new byte[]{100, 100});
        assertEquals(12, model.getCommand());
        assertEquals(0, model.getVersion());
        // 10101 (-11), version 0000000001
        model = new BLEDataParser().parse(new byte[]{123, -88, 2});
        // 10101 is 21 unsigned; read as a signed five-bit value it is 21 − 32 = −11, the same
        // negative code the frames use.
        assertEquals(-11, model.getCommand());
        assertEquals(1, model.getVersion());
        // 10100 (-12), state 001, 5 minutes 00101, 3 seconds 00011
        model = new BLEDataParser().parse(new byte[]{123, -95, 40, -64});
        // -95, 40 and -64 are 10100001 00101000 11000000; after the start byte, 10100 is 20 − 32 =
        // −12.
        assertEquals(-12, model.getCommand());
        assertEquals(1, model.getControl_status());
        // 5 minutes and 3 seconds are read back as 5 × 60 + 3 = 303 seconds.
        assertEquals(303, model.getTime());
    }

    /**
     * 19 bytes: 123, the command, the data from byte 2, zeros, 125.
     */
    private static byte[] frame(int command, int... data) {
        byte[] value = new byte[19];
        value[0] = 123;
        // The cast stores negative commands such as -22 as their two's-complement byte.
        value[1] = (byte) command;
        for (int i = 0; i < data.length; i++) {
            // The payload may hold at most 16 values (indexes 2 to 17). A 17th value lands on
            // index 18 and is then overwritten by the end marker; an 18th throws
            // ArrayIndexOutOfBoundsException.
            value[2 + i] = (byte) data[i];
        }
        value[18] = 125;
        return value;
    }
}
