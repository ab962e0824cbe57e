/*
 * Exercises SyncHelper's upload of queued favourite changes for the logged-in seed user against
 * the stub server. Each test puts a MyProject row and a matching ProjectOperation in the local
 * database and runs sync(). It then compares the local queue, the local list and the server's
 * record of the user's projects. setUp must load the projects and log in first, because favourites
 * and queued operations are keyed by the logged-in user's id and sync sends that user's authcode.
 */
package cn.lanvorio.androidapp.project;

import android.widget.ListView;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.activity.MineActivity;
import cn.lanvorio.androidapp.activity.PersonalSettingActivity;
import cn.lanvorio.androidapp.dao.DaoHelper;
import cn.lanvorio.androidapp.dao.MyProjectDao;
import cn.lanvorio.androidapp.dao.ProjectOperationDao;
import cn.lanvorio.androidapp.data.Error;
import cn.lanvorio.androidapp.data.WehealDataCenter;
import cn.lanvorio.androidapp.data.model.MyProject;
import cn.lanvorio.androidapp.data.model.ProjectOperation;
import cn.lanvorio.androidapp.data.model.User;
import cn.lanvorio.androidapp.helper.SyncHelper;
import cn.lanvorio.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private User mUser;
    /**
     * One-slot array so that the listener, which answers later on the main looper, can hand its
     * outcome back; null means no answer yet.
     */
    private final String[] mResult = new String[1];
    /**
     * Turns both outcomes into one string: "ok" on success, otherwise the error text, which the
     * tests compare with Error.getErrMsg.
     */
    private final SyncHelper.SyncListener mListener = new SyncHelper.SyncListener() {
        @Override public void onSyncSuccess(List<MyProject> list) { mResult[0] = "ok"; }
        @Override public void onSyncError(String error) { mResult[0] = error; }
    };

    @Before
    public void setUp() throws Exception {
        ProjectTests.reset();
        ProjectTests.loadProjects(2);
        mUser = ProjectTests.login();
    }

    /** Favourites project 2 at day 5 locally, as the detail screen does, and queues its "add". */
    private void favouriteLocally() {
        // A null id lets the DAO assign the row key. The other fields are project 2, this user,
        // and a time of 5, the value the server must hold after a good sync.
        DaoHelper.getInstance().getSession().getMyProjectDao().insert(new MyProject(null, 2, mUser.getUser_id(), 5));
        queue(mUser.getUser_id(), SyncHelper.ADD_ACTION);
    }

    /** Queues this user's action on project 2. */
    private static void queue(long userId, String action) {
        ProjectOperation operation = new ProjectOperation();
        operation.setProject_id(2);
        operation.setAction(action);
        operation.setTime(System.currentTimeMillis());
        operation.setUser_id(userId);
        SyncHelper.getInstance().operation(operation);
    }

    private String sync() throws Exception {
        // Cleared first so that an answer left over from an earlier sync cannot end the wait at
        // once.
        mResult[0] = null;
        SyncHelper.getInstance().sync(mListener);
        ProjectTests.waitFor(() -> mResult[0] != null);
        return mResult[0];
    }

    /**
     * Counts only this user's queued operations, so rows queued for another account do not change
     * the result.
     */
    private long queued() {
        return DaoHelper.getInstance().getSession().getProjectOperationDao().queryBuilder()
                .where(ProjectOperationDao.Properties.User_id.eq(mUser.getUser_id())).count();
    }

    /** A rejected upload keeps the queue and the local list; a good one clears the queue. */
    @Test
    public void queueKeptOnFailureClearedOnSuccess() throws Exception {
        favouriteLocally();
        String authCode = WehealDataCenter.getInstance().getCurrentUser().getUser_authcode();
        // The stub server rejects this authcode, so the upload fails with the message for code
        // 110307. The real authcode is saved beforehand so it can be put back.
        WehealDataCenter.getInstance().getCurrentUser().setUser_authcode("expired");
        assertEquals(Error.getErrMsg(110307), sync());
        assertEquals(1, queued());
        // After the failure, the local favourite and its queued add are both still in place, and
        // the server holds nothing for project 2.
        assertEquals(1, DaoHelper.getInstance().getSession().getMyProjectDao().count());
        assertNull(StubServer.shared().userProjects(ProjectTests.PHONE).get(2L));

        WehealDataCenter.getInstance().getCurrentUser().setUser_authcode(authCode);
        assertEquals("ok", sync());
        assertEquals(0, queued());
        assertEquals(Integer.valueOf(5), StubServer.shared().userProjects(ProjectTests.PHONE).get(2L));
        // After the successful sync the local list holds two rows, which is what the test expects
        // once the server's list for this user has come back.
        assertEquals(2, DaoHelper.getInstance().getSession().getMyProjectDao().count());
    }

    /** Another account's projects and queued changes on this phone stay when this one syncs. */
    @Test
    public void anotherAccountsProjectsAndQueueStay() throws Exception {
        // Any id other than this user's stands for a second account on the same phone.
        long other = mUser.getUser_id() + 1;
        DaoHelper.getInstance().getSession().getMyProjectDao().insert(new MyProject(null, 2, other, 7));
        queue(other, SyncHelper.UPDATE_ACTION);
        favouriteLocally();

        assertEquals("ok", sync());
        assertEquals(Integer.valueOf(5), StubServer.shared().userProjects(ProjectTests.PHONE).get(2L));
        assertEquals(7, DaoHelper.getInstance().getSession().getMyProjectDao().queryBuilder()
                .where(MyProjectDao.Properties.User_id.eq(other)).unique().getMy_project_time());
        // Only the other account's update is left in the whole table, so the sync removed just
        // this user's add.
        assertEquals(1, DaoHelper.getInstance().getSession().getProjectOperationDao().count());
    }

    /** What was synced comes back from the server after logging out and in again, on a phone without it. */
    @Test
    public void serverListComesBackAfterFreshLogin() throws Exception {
        favouriteLocally();
        assertEquals("ok", sync());

        // Logging out through the settings screen's exit button, then deleting the local
        // favourites, leaves a phone with no local copy of what was synced.
        Robolectric.setupActivity(PersonalSettingActivity.class).findViewById(R.id.activity_personal_setting_exit_btn).performClick();
        assertFalse(cn.lanvorio.androidapp.helper.UserHelper.getInstance().isLoginCorrect());
        DaoHelper.getInstance().getSession().getMyProjectDao().deleteAll();
        ProjectTests.login();

        MineActivity activity = Robolectric.setupActivity(MineActivity.class);
        // Opening MineActivity starts a sync by itself; the test waits for its success toast
        // before reading the list.
        ProjectTests.waitFor(() -> "同步成功".equals(ShadowToast.getTextOfLatestToast()));
        ListView list = (ListView) activity.findViewById(R.id.fragment_under_physiotherapy_lv);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 carries the time 5 set by favouriteLocally. Since every local row was deleted,
        // that value can only have come back from the server.
        assertEquals(5, ((MyProject) list.getAdapter().getItem(1)).getMy_project_time());
    }
}
