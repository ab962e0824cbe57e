package cn.lanvorio.androidapp.project;

import android.os.Looper;
import android.widget.GridView;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.activity.PhysiotherapyProjectActivity;
import cn.lanvorio.androidapp.dao.DaoHelper;
import cn.lanvorio.androidapp.dao.DaoSession;
import cn.lanvorio.androidapp.dao.ProjectDao;
import cn.lanvorio.androidapp.data.WehealDataCenter;
import cn.lanvorio.androidapp.data.model.Acupoint;
import cn.lanvorio.androidapp.data.model.Project;
import cn.lanvorio.androidapp.data.model.ProjectPeriod;
import cn.lanvorio.androidapp.data.model.User;
import cn.lanvorio.androidapp.processor.activity.LoginProcessor;
import cn.lanvorio.androidapp.social.SocialType;
import cn.lanvorio.stub.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the project tests share: the stub server's seed user, waiting on the main looper, a login. */
final class ProjectTests {

    static final String PHONE = "13800000001";

    private ProjectTests() {
    }

    /** A known server and no user in memory (the app's singletons outlive a test). */
    static void reset() {
        StubServer.shared().reset();
        WehealDataCenter.getInstance().setCurrentUser(null);
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 10 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** Logs the seed user in through the app's own login (server login, then getinfo, then saved). */
    static User login() throws Exception {
        final User[] user = new User[1];
        LoginProcessor processor = new LoginProcessor(new LoginProcessor.ILoginCallback() {
            @Override public void onLoginSuccess(User u) { user[0] = u; }
            @Override public void onLoginError(String msg) { throw new AssertionError(msg); }
            @Override public void onNeedBindMobile(SocialType socialType, String token, String openId) { }
        });
        processor.setContext(RuntimeEnvironment.getApplication());
        processor.init();
        processor.mobileLogin(PHONE, "abc123");
        waitFor(() -> user[0] != null);
        return user[0];
    }

    /** The project list screen fetches the server's projects into the database; returns one of them. */
    static Project loadProjects(long projectId) throws Exception {
        ActivityController<PhysiotherapyProjectActivity> c = Robolectric.buildActivity(PhysiotherapyProjectActivity.class).setup();
        final GridView grid = (GridView) c.get().findViewById(R.id.activity_physiotherapy_project_gv);
        waitFor(() -> grid.getAdapter().getCount() == 3);
        c.pause().stop().destroy();
        return DaoHelper.getInstance().getSession().getProjectDao().queryBuilder()
                .where(ProjectDao.Properties.Project_id.eq(projectId)).unique();
    }

    /** Stores a last period of these days, with one acupoint of this name or none, as the list screen does; the project read again. */
    static Project addPeriod(long projectId, int days, String acupoint) {
        DaoSession session = DaoHelper.getInstance().getSession();
        Project project = session.getProjectDao().queryBuilder().where(ProjectDao.Properties.Project_id.eq(projectId)).unique();
        ProjectPeriod period = new ProjectPeriod(null, days, project.getId());
        session.getProjectPeriodDao().insert(period);
        if (acupoint != null) {
            session.getAcupointDao().insert(new Acupoint(null, acupoint, 15, 44, StubServer.shared().getEndpoint() + "/files/video/guanyuan.mp4", "", period.getId()));
        }
        project.setProject_time(project.getProject_time() + days);
        session.getProjectDao().update(project);
        session.clear();
        return session.getProjectDao().load(project.getId());
    }
}
