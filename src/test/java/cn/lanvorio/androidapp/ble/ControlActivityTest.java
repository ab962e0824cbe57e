/*
 * Drives ControlActivity against StubDevice, with CommonMainActivity built underneath. It covers
 * choosing the device in the selection dialog, start, pause, continue and stop, a project period
 * and its notification, a stop pressed on the device, a lost and regained connection, the
 * temperature slider, and refused input. setUp resets the shared StubServer, installs a fresh
 * device, enables the adapter and builds the main screen; tearDown destroys the control screen if
 * it is still alive, then the main screen. Tests reach a connected screen through connected, which
 * goes through open, the start button and the dialog. Asynchronous effects are awaited with
 * idleUntil, which advances the main looper's clock in 100 ms steps.
 */
package cn.lanvorio.androidapp.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.activity.CommonControlActivity;
import cn.lanvorio.androidapp.activity.CommonMainActivity;
import cn.lanvorio.androidapp.activity.ControlActivity;
import cn.lanvorio.androidapp.dao.DaoHelper;
import cn.lanvorio.androidapp.dao.DaoSession;
import cn.lanvorio.androidapp.dao.ProjectDao;
import cn.lanvorio.androidapp.data.model.Acupoint;
import cn.lanvorio.androidapp.data.model.Project;
import cn.lanvorio.androidapp.data.model.ProjectPeriod;
import cn.lanvorio.androidapp.ui.BLESelectDialog;
import cn.lanvorio.androidapp.widget.CircularTimerView;
import cn.lanvorio.androidapp.widget.TempSeekBarView;
import cn.lanvorio.stub.device.StubDevice;
import cn.lanvorio.stub.server.StubServer;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The control screen against the stand-in device, with the app's main screen (which routes the
 * GATT broadcasts) underneath, as on the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {

    /**
     * Replaced on each call to install in setUp, so each test drives a new device.
     */
    private StubDevice mDevice;
    private ActivityController<CommonMainActivity> mMain;
    /**
     * Holds the control screen built most recently by open; several tests destroy it themselves
     * and then open another.
     */
    private ActivityController<ControlActivity> mControl;

    @Before
    public void setUp() {
        // Clears state the shared server kept from the previous test.
        StubServer.shared().reset();
        mDevice = StubDevice.install();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mMain = Robolectric.buildActivity(CommonMainActivity.class).setup();
    }

    @After
    public void tearDown() {
        // The isDestroyed check keeps tearDown from destroying a screen that the test already
        // destroyed.
        if (mControl != null && !mControl.get().isDestroyed()) {
            mControl.pause().stop().destroy();
        }
        // The main screen is destroyed last, after the control screen on top of it.
        mMain.pause().stop().destroy();
    }

    @Test
    public void choosingTheDeviceConnectsAndAuthenticates() throws Exception {
        ControlActivity control = open(null);
        set(control, 600, 45);
        // With a time and temperature set but no device chosen, start shows the selection dialog.
        click(control, R.id.activity_control_start_btn);
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.activity_control_ble_select_dialog_lv);
        assertTrue(ShadowDialog.getLatestDialog() instanceof BLESelectDialog);
        // a result comes on a Bluetooth thread; the list takes it on the main thread
        BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().iterator().next();
        // The result is delivered from a separate thread, and join waits until that call has
        // returned.
        Thread binder = new Thread(() -> scan.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(StubDevice.ADDRESS), -50, new byte[0]));
        binder.start();
        binder.join();
        // Right after the call, the list is still empty because the result has only been posted to
        // the main looper.
        assertEquals(0, list.getAdapter().getCount());
        idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(StubDevice.NAME, ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1)).getText());
        // Choosing the only row starts the connection; the wait that follows covers connecting,
        // authenticating and the device's status answer.
        shadowOf(list).performItemClick(0);
        idleUntil(() -> MobileBluetoothManager.getInstance().isGetStatusFromRemote());
        assertTrue(mDevice.isConnected());
        assertTrue(MobileBluetoothManager.getInstance().isVersionCorrect());
        assertEquals("验证成功", ShadowToast.getTextOfLatestToast());
        // The chosen address is saved in the preferences under BLE_ADDRESS.
        assertEquals(StubDevice.ADDRESS, prefs().getString("BLE_ADDRESS", null));
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void startPauseContinueAndStopDriveTheDevice() throws Exception {
        ControlActivity control = connected(null);
        CircularTimerView timer = (CircularTimerView) control.findViewById(R.id.activity_control_timer);
        // a touch at three o'clock sets 15 minutes
        long now = SystemClock.uptimeMillis();
        // ACTION_DOWN at the right edge and half the height is the three o'clock point; this
        // single event sets the time.
        timer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, timer.getWidth() - 1, timer.getHeight() / 2, 0));
        assertEquals(900, timer.getCurrentTime());

        click(control, R.id.activity_control_start_btn);
        idleUntil(() -> mDevice.getState() == StubDevice.STATE_RUNNING);
        assertEquals(900, mDevice.getTime());
        assertEquals(45, mDevice.getTemps()[0]);
        // With no project intent, the device receives project id -1.
        assertEquals(-1, mDevice.getProjectId());
        // While a session runs, the start button is hidden and the status shows the running text.
        assertEquals(View.GONE, control.findViewById(R.id.activity_control_start_btn).getVisibility());
        assertEquals("理疗中", text(control, R.id.activity_control_status_text));
        idle(5000);
        // Five seconds of looper time count the screen down from 900 to 895, one second per
        // second.
        assertEquals(895, timer.getCurrentTime());

        click(control, R.id.activity_control_pause_btn);
        idleUntil(() -> mDevice.getState() == StubDevice.STATE_PAUSED);
        // The device keeps the 895 seconds that were left at the moment of the pause.
        assertEquals(895, mDevice.getTime());
        assertEquals("继续", text(control, R.id.activity_control_pause_btn));

        // The same button continues the session, and its label switches back.
        click(control, R.id.activity_control_pause_btn);
        idleUntil(() -> mDevice.getState() == StubDevice.STATE_RUNNING);
        assertEquals("暂停", text(control, R.id.activity_control_pause_btn));

        click(control, R.id.activity_control_stop_btn);
        idleUntil(() -> mDevice.getState() == StubDevice.STATE_STOPPED);
        assertEquals(View.VISIBLE, control.findViewById(R.id.activity_control_start_btn).getVisibility());
        // Stop resets both the timer and the first temperature slider to 0.
        assertEquals(0, timer.getCurrentTime());
        assertEquals(0, ((TempSeekBarView) control.findViewById(R.id.activity_control_temp1)).getValue());
    }

    @Test
    public void aProjectPeriodRunsAndItsNotificationReopensTheScreen() throws Exception {
        DaoSession session = DaoHelper.getInstance().getSession();
        // The row id is null so the insert assigns one, and the period and acupoint below take
        // those generated ids as their parents.
        Project project = new Project(null, 105, "颈椎理疗", "", "", 21);
        session.getProjectDao().insert(project);
        ProjectPeriod period = new ProjectPeriod(null, 7, project.getId());
        session.getProjectPeriodDao().insert(period);
        session.getAcupointDao().insert(new Acupoint(null, "风池", 15, 42, "", "", period.getId()));
        // Clearing the session drops cached entities, so the query below reads the project back
        // from the database.
        session.clear();
        Project stored = session.getProjectDao().queryBuilder().where(ProjectDao.Properties.Project_id.eq(105)).unique();
        // The returned list is discarded; the call loads the periods while the entity is still
        // attached to the session, before it goes into the intent.
        stored.getProject_detail();
        // The project travels as an extra, and index 0 picks its first period.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ControlActivity.class)
                .putExtra(CommonControlActivity.PROJECT_KEY, stored).putExtra(CommonControlActivity.PERIOD_INDEX_KEY, 0);

        ControlActivity control = connected(intent);
        click(control, R.id.activity_control_start_btn);
        idleUntil(() -> mDevice.getState() == StubDevice.STATE_RUNNING);
        assertEquals(105, mDevice.getProjectId());
        // The acupoint's 15 reaches the device as 15 × 60 = 900 seconds, and its 42 as the first
        // temperature.
        assertEquals(900, mDevice.getTime());
        assertEquals(42, mDevice.getTemps()[0]);

        // leave the screen while it runs
        idle(5000);
        // Destroying the screen while the session runs makes the app post notification 2, carrying
        // the project's name as its text.
        mControl.pause().stop().destroy();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(2);
        assertEquals("颈椎理疗", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the content intent starts an activity, and the shadow application records that
        // intent so it can be reopened here.
        notification.contentIntent.send();
        Intent reopen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ControlActivity.class.getName(), reopen.getComponent().getClassName());
        ControlActivity again = open(reopen);
        assertEquals(View.VISIBLE, again.findViewById(R.id.activity_control_pause_stop_panel).getVisibility());
        assertEquals("理疗中", text(again, R.id.activity_control_status_text));
        // Once the screen is back, the notification is cancelled.
        assertNull(shadowOf(manager).getNotification(2));
        // the device's remaining time and temperatures, under the project's name
        idleUntil(() -> time(again) > 0);
        // The screen and the device count down separately, so at most one second of difference is
        // allowed; the value is below 900 because five seconds have passed.
        assertTrue(time(again) + " " + mDevice.getTime(), Math.abs(time(again) - mDevice.getTime()) <= 1 && time(again) < 900);
        assertEquals(42, ((TempSeekBarView) again.findViewById(R.id.activity_control_temp1)).getValue());
        assertEquals("颈椎理疗", again.getSupportActionBar().getTitle());

        // paused there, the device holds the session
        click(again, R.id.activity_control_pause_btn);
        idleUntil(() -> mDevice.getState() == StubDevice.STATE_PAUSED);
        // After the pause, the device's remaining time matches the screen exactly.
        assertEquals(time(again), mDevice.getTime());
        assertEquals(42, mDevice.getTemps()[0]);
        assertEquals(105, mDevice.getProjectId());

        // a paused session reopened shows as paused, and continues
        int left = mDevice.getTime();
        mControl.pause().stop().destroy();
        // The screen is opened with no intent, so the paused state, time and project must come
        // from the device.
        ControlActivity paused = open(null);
        // Three seconds of looper time pass, yet the time does not change because the session is
        // paused.
        idle(3000);
        assertEquals("已暂停", text(paused, R.id.activity_control_status_text));
        assertEquals(left, time(paused));
        click(paused, R.id.activity_control_pause_btn);
        idleUntil(() -> mDevice.getState() == StubDevice.STATE_RUNNING);
        assertEquals(left, mDevice.getTime());
        assertEquals(105, mDevice.getProjectId());
    }

    private static int time(ControlActivity control) {
        return ((CircularTimerView) control.findViewById(R.id.activity_control_timer)).getCurrentTime();
    }

    @Test
    public void aStopFromTheDeviceEndsItAndKeepsTheValues() throws Exception {
        ControlActivity control = connected(null);
        click(control, R.id.activity_control_start_btn);
        idleUntil(() -> mDevice.getState() == StubDevice.STATE_RUNNING);
        idle(3000);
        // The stop is pressed on the device side, not on the screen.
        mDevice.pressStop();
        idleUntil(() -> control.findViewById(R.id.activity_control_start_btn).getVisibility() == View.VISIBLE);
        // The values are kept as they stood: 600 − 3 = 597 seconds and 45 degrees.
        assertEquals(597, ((CircularTimerView) control.findViewById(R.id.activity_control_timer)).getCurrentTime());
        assertEquals(45, ((TempSeekBarView) control.findViewById(R.id.activity_control_temp1)).getValue());
        assertEquals("未开始", text(control, R.id.activity_control_status_text));
        // A stop from the device also removes the current project id from the preferences.
        assertTrue(!prefs().contains("CURRENT_UNDER_PROJECT_ID"));
        // the phone acknowledged the device's status frame
        idle(100);
        byte[] last = mDevice.getReceivedFrames().get(mDevice.getReceivedFrames().size() - 1);
        // Index 1 of a frame holds the command, and -22 is the phone's answer to the status frame.
        assertEquals(-22, last[1]);
    }

    @Test
    public void aLostConnectionIsToldAndTheDeviceFoundAgain() throws Exception {
        ControlActivity control = connected(null);
        click(control, R.id.activity_control_start_btn);
        idleUntil(() -> mDevice.getState() == StubDevice.STATE_RUNNING);
        mDevice.switchOff();
        // The wait runs until the disconnect toast has been shown.
        idleUntil(() -> "设备连接已断开".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, control.findViewById(R.id.activity_control_start_btn).getVisibility());
        // After the loss, a scan callback is registered to find the device again.
        assertTrue(!shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        // Once the device is back, the app reconnects without the selection dialog and the screen
        // returns to the running text.
        mDevice.switchOn();
        idleUntil(() -> MobileBluetoothManager.getInstance().isGetStatusFromRemote());
        assertTrue(mDevice.isConnected());
        idleUntil(() -> "理疗中".equals(text(control, R.id.activity_control_status_text)));

        // a screen opened while the device is away takes its session back, paused or running
        click(control, R.id.activity_control_pause_btn);
        idleUntil(() -> mDevice.getState() == StubDevice.STATE_PAUSED);
        // A screen reopened while the device is away takes the session back as paused.
        ControlActivity paused = reopenWhileAway();
        idleUntil(() -> "已暂停".equals(text(paused, R.id.activity_control_status_text)));
        click(paused, R.id.activity_control_pause_btn);
        idleUntil(() -> mDevice.getState() == StubDevice.STATE_RUNNING);
        // The same holds for a running session, and the start button then stays hidden.
        ControlActivity running = reopenWhileAway();
        idleUntil(() -> "理疗中".equals(text(running, R.id.activity_control_status_text)));
        assertEquals(View.GONE, running.findViewById(R.id.activity_control_start_btn).getVisibility());
        click(running, R.id.activity_control_stop_btn);
        idleUntil(() -> mDevice.getState() == StubDevice.STATE_STOPPED);
    }

    /**
     * Leaves the control screen, drops the device's connection, opens the screen again and
     * brings the device back.
     */
    private ControlActivity reopenWhileAway() throws Exception {
        mControl.pause().stop().destroy();
        // The toast is reset so the wait below sees a new disconnect toast and not an earlier one.
        ShadowToast.reset();
        mDevice.switchOff();
        idleUntil(() -> "设备连接已断开".equals(ShadowToast.getTextOfLatestToast()));
        ControlActivity control = open(null);
        // While the device is away, the new screen starts in the not-started state.
        assertEquals("未开始", text(control, R.id.activity_control_status_text));
        mDevice.switchOn();
        idleUntil(() -> MobileBluetoothManager.getInstance().isGetStatusFromRemote());
        return control;
    }

    @Test
    public void aSliderShowsTheValueSetAndLetsGoOfACancelledDrag() {
        ControlActivity control = open(null);
        TempSeekBarView slider = (TempSeekBarView) control.findViewById(R.id.activity_control_temp1);
        // The bitmap takes the slider's laid-out size so that each draw call runs over the full
        // view.
        Canvas canvas = new Canvas(Bitmap.createBitmap(slider.getWidth(), slider.getHeight(), Bitmap.Config.ARGB_8888));
        for (int value = 30; value <= 60; value++) {
            slider.setValue(value);
            slider.draw(canvas);
            // Every value from 30 to 60 survives a draw unchanged.
            assertEquals(value, slider.getValue());
        }

        // pressed on the thumb at 30, the drag taken by a scrolling parent
        slider.setValue(30);
        float x = slider.getWidth() / 2f;
        // At value 30 the thumb sits at the bottom of the track, bottomGap above the lower edge.
        float y = slider.getHeight() - slider.getBottomGap();
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // ACTION_CANCEL ends the press, as happens when a scrolling parent takes the gesture.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, x, y, 0));
        // a later touch beside the thumb moves nothing
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, slider.getTopLength(), 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, slider.getTopLength(), 0));
        slider.draw(canvas);
        assertEquals(30, slider.getValue());
    }

    @Test
    public void emptyTimeOrTemperatureIsRefused() {
        ControlActivity control = open(null);
        // With neither value set, the time is reported first.
        click(control, R.id.activity_control_start_btn);
        assertEquals("请先设置理疗时间", ShadowToast.getTextOfLatestToast());
        ((CircularTimerView) control.findViewById(R.id.activity_control_timer)).setCurrentTime(600);
        click(control, R.id.activity_control_start_btn);
        assertEquals("请先设置理疗温度", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void bluetoothOffIsAskedOnAndMissingLeIsTold() {
        ControlActivity control = open(null);
        set(control, 600, 45);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        click(control, R.id.activity_control_start_btn);
        // With Bluetooth off, start asks for it to be enabled through ACTION_REQUEST_ENABLE.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(control).getNextStartedActivity().getAction());
        shadowOf(control.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // Without the LE feature the toast is shown even though the adapter is still off.
        click(control, R.id.activity_control_start_btn);
        assertEquals("本机不支持低功耗蓝牙", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * The screen, on top of the app's task as the phone then reports it (parseData leaves the
     * notification alone while it is).
     */
    private ControlActivity open(Intent intent) {
        // The faked running task puts ControlActivity on top of the app's task.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), ControlActivity.class);
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setTasks(java.util.Collections.singletonList(task));
        // setup runs create, start and resume, and the controller is kept in mControl for tearDown
        // and for tests that leave the screen.
        mControl = Robolectric.buildActivity(ControlActivity.class, intent).setup();
        return mControl.get();
    }

    /**
     * The screen, with 10 minutes at 45 degrees set and the stand-in device chosen.
     */
    private ControlActivity connected(Intent intent) throws Exception {
        ControlActivity control = open(intent);
        // With a project intent, the time and temperature come from the period, so they are set
        // only when there is no intent.
        if (intent == null) {
            set(control, 600, 45);
        }
        click(control, R.id.activity_control_start_btn);
        final ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.activity_control_ble_select_dialog_lv);
        // The dialog's list fills from the scan, and the first row is the device.
        idleUntil(() -> list.getAdapter().getCount() > 0);
        shadowOf(list).performItemClick(0);
        idleUntil(() -> MobileBluetoothManager.getInstance().isGetStatusFromRemote());
        return control;
    }

    private static void set(ControlActivity control, int seconds, int temp) {
        ((CircularTimerView) control.findViewById(R.id.activity_control_timer)).setCurrentTime(seconds);
        ((TempSeekBarView) control.findViewById(R.id.activity_control_temp1)).setValue(temp);
    }

    private static void click(ControlActivity control, int id) {
        control.findViewById(id).performClick();
    }

    private static String text(ControlActivity control, int id) {
        return ((TextView) control.findViewById(id)).getText().toString();
    }

    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("LANVORIO", Context.MODE_PRIVATE);
    }

    private static void idle(long millis) {
        // idleFor advances the paused main looper's clock by millis and runs every task that falls
        // due; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the phone's and the device's main looper in 100 ms steps, for at most 10 s of its time.
     */
    private static void idleUntil(Callable<Boolean> done) throws Exception {
        // At most 100 steps of 100 ms, which is 10 s of looper time; the final assert fails the
        // test if the condition is still false.
        for (int i = 0; i < 100 && !done.call(); i++) {
            idle(100);
        }
        assertTrue(done.call());
    }
}
