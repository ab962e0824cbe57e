/*
 * Robolectric tests of the 我的理疗 screen (MineActivity), together with the control screen and the
 * local database tables it reads. setUp resets the data through ProjectTests, loads project 1 and
 * logs in. It keeps the user id so mine() can read back that user's MyProject row for project 1.
 * openMine waits for the sync toast, so lists reflect the stub server before anything is asserted.
 * The tests cover the under-way list and the period index chosen on continue. They also cover the
 * once-a-day count driven through the stub device and synced to the stub server, the move of a
 * finished project to history, and the splash screen refilling an emptied project table.
 */
package cn.lanvorio.androidapp.project;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.activity.CommonControlActivity;
import cn.lanvorio.androidapp.activity.CommonMainActivity;
import cn.lanvorio.androidapp.activity.MineActivity;
import cn.lanvorio.androidapp.activity.PhysiotherapyProjectDetailActivity;
import cn.lanvorio.androidapp.activity.SplashActivity;
import cn.lanvorio.androidapp.ble.MobileBluetoothManager;
import cn.lanvorio.androidapp.dao.DaoHelper;
import cn.lanvorio.androidapp.dao.MyProjectDao;
import cn.lanvorio.androidapp.dao.ProjectDao;
import cn.lanvorio.androidapp.data.WehealCache;
import cn.lanvorio.androidapp.data.model.MyProject;
import cn.lanvorio.androidapp.data.model.Project;
import cn.lanvorio.androidapp.helper.ReflectHelper;
import cn.lanvorio.stub.device.StubDevice;
import cn.lanvorio.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MineTest {

    /**
     * The project handed to the control screen when the progress test starts it directly.
     */
    private Project mProject;
    /**
     * This user id filters MyProject rows, so another user's row for project 1 would not be read.
     */
    private long mUserId;

    @Before
    public void setUp() throws Exception {
        ProjectTests.reset();
        mProject = ProjectTests.loadProjects(1);
        mUserId = ProjectTests.login().getUser_id();
    }

    /**
     * mine() queries the database afresh on each call, so it sees what the app wrote since the
     * last read, and the id pair matches a single row.
     */
    private MyProject mine() {
        return DaoHelper.getInstance().getSession().getMyProjectDao().queryBuilder()
                .where(MyProjectDao.Properties.Project_id.eq(1L), MyProjectDao.Properties.User_id.eq(mUserId)).unique();
    }

    /**
     * row.findViewById(id) is cast to TextView and its text returned as a String.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * setupActivity creates, starts and resumes the screen. Waiting for the sync toast means the
     * lists hold the server's data before the caller inspects them.
     */
    private MineActivity openMine() throws Exception {
        MineActivity activity = Robolectric.setupActivity(MineActivity.class);
        ProjectTests.waitFor(() -> "同步成功".equals(ShadowToast.getTextOfLatestToast()));
        return activity;
    }

    /** The user's projects under way come from the server with their progress; a tap continues on the control screen. */
    @Test
    public void underWayListedWithProgressAndContinueOpensControl() throws Exception {
        // The screen is opened only after the sync toast, so the list reflects the server's data
        // for this user.
        MineActivity activity = openMine();
        ListView list = (ListView) activity.findViewById(R.id.fragment_under_physiotherapy_lv);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("颈肩调理", text(row, R.id.fragment_under_physiotherapy_item_title_tv));
        // The server reports 3 days done for project 1. The progress test later starts from this
        // value and reaches 4.
        assertEquals("已完成3天", text(row, R.id.fragment_under_physiotherapy_item_time_tv));

        // The id argument is 0 and only the position matters here; the click opens the control
        // screen for row 0.
        list.performItemClick(row, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReflectHelper.getInstance().getControlActivityClass().getName(), next.getComponent().getClassName());
        // Three completed days fall inside the first 7-day period, so continuing opens period 0.
        assertEquals(0, next.getIntExtra(CommonControlActivity.PERIOD_INDEX_KEY, -1));
        assertEquals(1L, ((Project) next.getSerializableExtra(CommonControlActivity.PROJECT_KEY)).getProject_id());

        // a third week, and the project on its 16th day (0-based 15), continues in that week
        ProjectTests.addPeriod(1, 7, "关元");
        ((MyProject) list.getAdapter().getItem(0)).setMy_project_time(15);
        // Only the adapter's item is changed, so the click reads the new value without any
        // database write. With three 7-day periods, days 0–6 are period 0, 7–13 are period 1 and
        // 14–20 are period 2, so day 15 gives index 2.
        list.performItemClick(row, 0, 0);
        assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra(CommonControlActivity.PERIOD_INDEX_KEY, -1));
    }

    /**
     * A start on the control screen counts one day, at most once a day, and syncs it; the last day
     * moves the project to history, where a tap opens its detail.
     */
    @Test
    public void progressCountedOnceADayAndFinishedMovesToHistory() throws Exception {
        // The controller is kept so the same screen can be resumed later. After the sync it is
        // paused, so the control screen acts as the foreground.
        ActivityController<MineActivity> mineScreen = Robolectric.buildActivity(MineActivity.class).setup();
        ProjectTests.waitFor(() -> "同步成功".equals(ShadowToast.getTextOfLatestToast()));
        mineScreen.pause();
        // the stand-in device beside the phone; the main screen hears its broadcasts
        final StubDevice device = StubDevice.install();
        // The stub device only appears in the device list once the shadowed Bluetooth adapter
        // reports itself enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The main screen is held as a controller so the finally block can tear it down.
        ActivityController<CommonMainActivity> main = Robolectric.buildActivity(CommonMainActivity.class).setup();
        try {
            // The control activity class comes from ReflectHelper, and the intent carries project
            // 1 and period 0.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReflectHelper.getInstance().getControlActivityClass())
                    .putExtra(CommonControlActivity.PROJECT_KEY, mProject).putExtra(CommonControlActivity.PERIOD_INDEX_KEY, 0);
            Activity control = Robolectric.buildActivity(ReflectHelper.getInstance().getControlActivityClass(), intent).setup().get();
            View start = control.findViewById(R.id.activity_control_start_btn);
            View pause = control.findViewById(R.id.activity_control_pause_btn);
            // With no device connected yet, the first start opens the device-choice dialog. The
            // test picks its first entry once scanning has listed one.
            start.performClick();
            final ListView devices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.activity_control_ble_select_dialog_lv);
            ProjectTests.waitFor(() -> devices.getAdapter().getCount() > 0);
            shadowOf(devices).performItemClick(0);
            // Starting works only after the phone has read the device's status, so the test waits
            // for that before pressing start again.
            ProjectTests.waitFor(() -> MobileBluetoothManager.getInstance().isGetStatusFromRemote());
            // This cache records when each project was last counted. Its entry for key "1" is
            // backdated later to allow a second count.
            WehealCache counted = WehealCache.get(control, "project-has-already-plus-within-day");

            start.performClick();
            // Once the device runs, the day is counted: the synced 3 becomes 4.
            ProjectTests.waitFor(() -> device.getState() == StubDevice.STATE_RUNNING);
            assertEquals(4, mine().getMy_project_time());
            // Pending operations are what gets synced. When their table is empty, the server must
            // hold the new count.
            ProjectTests.waitFor(() -> DaoHelper.getInstance().getSession().getProjectOperationDao().count() == 0);
            assertEquals(Integer.valueOf(4), StubServer.shared().userProjects(ProjectTests.PHONE).get(1L));

            // back on 我的理疗, 重新开始 sets the project's count to 0
            int toasts = ShadowToast.shownToastCount();
            // Resuming the paused screen syncs again, so the test waits for a toast beyond those
            // counted just before.
            ListView list = (ListView) mineScreen.resume().get().findViewById(R.id.fragment_under_physiotherapy_lv);
            ProjectTests.waitFor(() -> ShadowToast.shownToastCount() > toasts);
            // Item 0 of the row's context menu is 重新开始.
            list.showContextMenuForChild(list.getChildAt(0));
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            // Waiting for the operation queue to drain makes the server's 0 observable along with
            // the local one.
            ProjectTests.waitFor(() -> DaoHelper.getInstance().getSession().getProjectOperationDao().count() == 0);
            assertEquals(0, mine().getMy_project_time());
            assertEquals(Integer.valueOf(0), StubServer.shared().userProjects(ProjectTests.PHONE).get(1L));

            // pause and continue the same day: no second count
            pause.performClick();
            // The pause button toggles: the first press pauses the device and the next resumes it.
            ProjectTests.waitFor(() -> device.getState() == StubDevice.STATE_PAUSED);
            pause.performClick();
            ProjectTests.waitFor(() -> device.getState() == StubDevice.STATE_RUNNING);
            // The resume falls on the same day as the last count, so the count stays at 0 after
            // the restart.
            assertEquals(0, mine().getMy_project_time());

            // a day later, on the last day
            pause.performClick();
            ProjectTests.waitFor(() -> device.getState() == StubDevice.STATE_PAUSED);
            MyProject mine = mine();
            // Setting 13 makes the next count the 14th, the project's last day. The row is updated
            // in the database because the app reads it from there.
            mine.setMy_project_time(13);
            DaoHelper.getInstance().getSession().getMyProjectDao().update(mine);
            // The last-count time is moved back by 86400000 ms (one day) plus 60000 ms (one
            // minute), so the once-a-day check sees more than a day gone.
            counted.put("1", String.valueOf(System.currentTimeMillis() - 86400000L - 60000L));
            pause.performClick();
            ProjectTests.waitFor(() -> device.getState() == StubDevice.STATE_RUNNING);
            // 13 + 1 = 14 reaches the course's end, so the project must now appear in history.
            assertEquals(14, mine().getMy_project_time());
            assertInHistory();
        } finally {
            // the device's last broadcasts are left undelivered: the test ends here
            main.pause().stop().destroy();
        }
    }

    /** On a new phone the start fills the projects, so 我的理疗 names them before 理疗项目 was opened. */
    @Test
    public void aFreshStartFillsTheProjectsThatMineNames() throws Exception {
        // All projects are deleted so that only the splash screen can bring them back.
        final ProjectDao projects = DaoHelper.getInstance().getSession().getProjectDao();
        projects.deleteAll();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash screen's fill runs in the background, so the test waits until the table holds
        // 3 projects again.
        ProjectTests.waitFor(() -> projects.count() == 3);
        ListView list = (ListView) openMine().findViewById(R.id.fragment_under_physiotherapy_lv);
        // The title can only be shown if the refilled project table has a row for the project id
        // stored in the user's MyProject row.
        assertEquals("颈肩调理", text(list.getAdapter().getView(0, null, list), R.id.fragment_under_physiotherapy_item_title_tv));
    }

    /** A finished project is listed in the history, where a tap opens its detail. */
    private void assertInHistory() throws Exception {
        // A fresh MineActivity is opened and synced, so the history list is read from the current
        // data.
        MineActivity activity = openMine();
        ListView history = (ListView) activity.findViewById(R.id.fragment_history_physiotherapy_lv);
        assertEquals(1, history.getAdapter().getCount());
        View row = history.getAdapter().getView(0, null, history);
        assertEquals("颈肩调理", text(row, R.id.fragment_history_physiotherapy_item_title_tv));
        // A history tap opens the project's detail screen, not the control screen that an
        // under-way row opens.
        history.performItemClick(row, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhysiotherapyProjectDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1L, ((Project) next.getSerializableExtra(PhysiotherapyProjectDetailActivity.PROJECT_KEY)).getProject_id());
    }
}
