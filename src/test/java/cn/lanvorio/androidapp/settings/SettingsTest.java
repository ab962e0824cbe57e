/*
 * Drives the settings page of the main screen and the screens it leads to against the stub server,
 * checking toasts, dialogs, started intents, notifications and cached files. The main screen is
 * opened on its fourth page, and asynchronous work is advanced by running the main looper until a
 * condition holds. The offline cache test also plays the host's part for ProjectDownloadService.
 * It hands started-service intents to a single service instance and runs the captured AsyncTask
 * bodies itself, so each download state can be checked between steps.
 */
package cn.lanvorio.androidapp.settings;

import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.lanvorio.androidapp.activity.AboutActivity;
import cn.lanvorio.androidapp.activity.CommonMainActivity;
import cn.lanvorio.androidapp.activity.FeedbackActivity;
import cn.lanvorio.androidapp.activity.OfflineCacheActivity;
import cn.lanvorio.androidapp.activity.PhysiotherapyProjectActivity;
import cn.lanvorio.androidapp.dao.DaoHelper;
import cn.lanvorio.androidapp.data.WehealCache;
import cn.lanvorio.androidapp.data.WehealDataCenter;
import cn.lanvorio.androidapp.data.model.User;
import cn.lanvorio.androidapp.mobile.R;
import cn.lanvorio.androidapp.service.ProjectDownloadService;
import cn.lanvorio.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings page and its screens: feedback, update check, offline cache, about, rate, network change.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The Robolectric application, used for strings, system services and the record of started
     * services.
     */
    private Application mApp;

    @Before
    public void setUp() {
        // The stub server is shared by every test class, so its app version, stored advice and
        // file mode are set back before each test.
        StubServer.shared().reset();
        mApp = RuntimeEnvironment.getApplication();
    }

    /**
     * Unlike ProjectTests.waitFor, this runs only the tasks already due on the main looper and
     * never moves its clock forward, so delayed messages stay pending. The wait gives up after 10
     * seconds of wall time.
     */
    private static void idleUntil(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            shadowOf(Looper.getMainLooper()).idle();
            // Checked again right after idling, so a condition met on the last pass is not lost to
            // the deadline check.
            if (done.call()) {
                break;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    private static boolean toastIs(int id) {
        // Compares the resource string with the latest toast; when no toast has been shown yet,
        // the comparison is simply false.
        return RuntimeEnvironment.getApplication().getString(id).equals(ShadowToast.getTextOfLatestToast());
    }

    /** The main screen, switched to its settings page. */
    private CommonMainActivity openSettingsPage() {
        // Page index 3 is the settings page. Passing false switches without the scroll animation,
        // and the idle that follows lets the page's views be created.
        CommonMainActivity main = Robolectric.buildActivity(CommonMainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.activity_main_display_vp)).setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void feedbackIsRefusedWhenEmptyAndStoredBySever() throws Exception {
        ActivityController<FeedbackActivity> controller = Robolectric.buildActivity(FeedbackActivity.class).setup();
        final FeedbackActivity activity = controller.get();
        RoboMenuItem send = new RoboMenuItem(R.id.menu_activity_feedback_send);

        // Sending with the message field empty must only show a toast; nothing reaches the server.
        activity.onOptionsItemSelected(send);
        assertTrue(toastIs(R.string.activity_feedback_empty_toast));
        assertTrue(StubServer.shared().adviceTexts().isEmpty());

        ((EditText) activity.findViewById(R.id.activity_feedback_message_tv)).setText("加热太慢");
        activity.onOptionsItemSelected(send);
        // The activity finishing is the sign that the server has answered; only then are the toast
        // and the stored text checked.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertTrue(toastIs(R.string.activity_feedback_send_success_toast));
        assertEquals("加热太慢", StubServer.shared().adviceTexts().get(0));
    }

    @Test
    public void checkUpdateByHandSaysNoneThenOffersNewerVersion() throws Exception {
        CommonMainActivity main = openSettingsPage();
        final View checkUpdate = main.findViewById(R.id.fragment_system_setting_check_update_tv);

        Callable<Boolean> noUpdate = new Callable<Boolean>() {
            public Boolean call() {
                return toastIs(R.string.fragment_system_setting_no_update_need_toast);
            }
        };
        // With the server reset, the app's version matches, so a manual check must only toast that
        // no update is needed.
        checkUpdate.performClick();
        idleUntil(noUpdate);

        // a pre-release of the same version is none either, at a main screen's start and by hand
        StubServer.shared().setAppVersion(1, "1.0.0-beta", "测试版");
        // Cleared so the earlier toast cannot satisfy the wait. The new main screen also checks at
        // its start, and neither its start check nor the manual one may offer the pre-release.
        ShadowToast.reset();
        openSettingsPage().findViewById(R.id.fragment_system_setting_check_update_tv).performClick();
        idleUntil(noUpdate);

        StubServer.shared().setAppVersion(2, "1.1.0", "更快的连接");
        // The click goes to the first main screen's row, which must now find version 2 and show an
        // AlertDialog.
        checkUpdate.performClick();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                Dialog latest = ShadowDialog.getLatestDialog();
                return latest instanceof AlertDialog && latest.isShowing();
            }
        });
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // the download from this dialog is the start's test (StartTest)
        assertEquals("更快的连接", ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void offlineCacheDownloadsPausesResumesAndClears() throws Exception {
        // the projects reach the database as the app stores them: through the project list
        Robolectric.buildActivity(PhysiotherapyProjectActivity.class).setup();
        // Waits until at least two projects are stored, enough for the two rows the offline cache
        // screen is driven through.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DaoHelper.getInstance().getSession().getProjectDao().count() >= 2;
            }
        });

        ActivityController<OfflineCacheActivity> controller = Robolectric.buildActivity(OfflineCacheActivity.class).setup();
        OfflineCacheActivity activity = controller.get();
        LinearLayout wrapper = (LinearLayout) activity.findViewById(R.id.activity_offline_cache_wrapper);
        // Robolectric records startService calls instead of running them, so one service is
        // created here and fed its intents by deliverStartedServices.
        ServiceController<ProjectDownloadService> service = Robolectric.buildService(ProjectDownloadService.class).create();
        // Delivers anything the offline cache screen started while it was being set up.
        deliverStartedServices(service);

        final View first = wrapper.getChildAt(0);
        final View second = wrapper.getChildAt(1);
        assertEquals(mApp.getString(R.string.title_activity_offline_cache_not_download), msg(first));

        // the downloads run when this test lets them, so each state can be seen
        final List<Runnable> downloads = new ArrayList<>();
        // AsyncTask work submitted from here on lands in this list and runs only when the test
        // calls it, one task at a time.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable command) {
                downloads.add(command);
            }
        });

        // the first runs, the second waits its turn; tapping the waiting one again pauses it
        first.findViewById(R.id.activity_offline_cache_control_iv).performClick();
        // Each tap is followed by a delivery, because the service learns of the tap only through
        // the started intent.
        deliverStartedServices(service);
        second.findViewById(R.id.activity_offline_cache_control_iv).performClick();
        deliverStartedServices(service);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, first.findViewById(R.id.activity_offline_cache_progress).getVisibility());
        // The second row reads as queued while the first one runs.
        assertEquals("0MB / 排队中", msg(second));
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 is the running download; the test expects its progress to be
        // indeterminate while nothing has been transferred.
        Notification running = shadowOf(nm).getNotification(1);
        assertNotNull(running);
        assertTrue(shadowOf(running).isIndeterminate());

        // Tapping the queued row again takes it out of the queue, and it reads as not downloaded.
        second.findViewById(R.id.activity_offline_cache_control_iv).performClick();
        deliverStartedServices(service);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mApp.getString(R.string.title_activity_offline_cache_not_download), msg(second));

        // Running the only captured task completes the first download. The list is then empty,
        // which shows the paused second row submitted no work.
        downloads.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mApp.getString(R.string.title_activity_offline_cache_download_finish), msg(first));
        assertEquals(View.GONE, first.findViewById(R.id.activity_offline_cache_progress).getVisibility());
        assertTrue(downloads.isEmpty());
        // the service's NotificationReceiver tells of the finished project
        boolean told = false;
        // Searches every posted notification for the success text rather than looking one up by
        // id.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            told |= mApp.getString(R.string.project_download_service_success).equals(shadowOf(n).getContentText());
        }
        assertTrue(told);

        // resumed: the paused one now runs to the end
        second.findViewById(R.id.activity_offline_cache_control_iv).performClick();
        deliverStartedServices(service);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, second.findViewById(R.id.activity_offline_cache_progress).getVisibility());
        // The resumed row submitted one new task; running it finishes the second project.
        downloads.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mApp.getString(R.string.title_activity_offline_cache_download_finish), msg(second));

        // clearing the cache: every project reads as not downloaded again
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_activity_offline_cache_clear));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the clear is confirmed, the first row reads as not downloaded and the first
        // acupoint's video is no longer in the video cache.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mApp.getString(R.string.title_activity_offline_cache_not_download), msg(wrapper.getChildAt(0)));
        assertNull(WehealCache.get(mApp, "acupoint-video-cache").file(
                DaoHelper.getInstance().getSession().getAcupointDao().loadAll().get(0).getAcupoint_video(), ".mp4"));

        // a part left by an earlier run is completed from a server that sends whole files, chunked, whatever the range
        byte[] whole = Files.readAllBytes(new File("stubs/server/data/files/video/dazhui.mp4").toPath());
        String video = StubServer.shared().getEndpoint() + "/files/video/dazhui.mp4";
        // Plants the first 10 bytes of the video where a partial download is kept, under the video
        // URL with "temp" appended, as if an earlier run had stopped there.
        Files.write(WehealCache.get(mApp, "acupoint-video-cache").fileNotNull(video + "temp", ".mp4").toPath(), Arrays.copyOf(whole, 10));
        // In this mode the stub server answers with the whole file, whatever range is asked for.
        StubServer.shared().setPlainFiles(true);
        wrapper.getChildAt(0).findViewById(R.id.activity_offline_cache_control_iv).performClick();
        deliverStartedServices(service);
        downloads.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        // The result must equal the whole video, not the 10 planted bytes followed by the full
        // body.
        assertArrayEquals(whole, Files.readAllBytes(WehealCache.get(mApp, "acupoint-video-cache").file(video, ".mp4").toPath()));
    }

    private static String msg(View row) {
        return ((TextView) row.findViewById(R.id.activity_offline_cache_item_msg_tv)).getText().toString();
    }

    /** The host's part: hands the intents the app started to the one running service. */
    private void deliverStartedServices(ServiceController<ProjectDownloadService> service) {
        Intent intent;
        // Drains every intent recorded since the last call, passing the fixed start id 1 with each
        // one.
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            service.get().onStartCommand(intent, 0, 1);
        }
    }

    @Test
    public void rowsOpenTheirScreensAboutShowsTheVersionAndRateOpensTheMarket() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("1.0.0", ((TextView) about.findViewById(R.id.activity_about_version_tv)).getText().toString());

        CommonMainActivity main = openSettingsPage();
        main.findViewById(R.id.fragment_system_setting_about_tv).performClick();
        // Each row click is checked through the next started activity. Taking it also removes it
        // from the record, so each later check sees only its own click.
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.fragment_system_setting_feedback_tv).performClick();
        assertEquals(FeedbackActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.fragment_system_setting_offline_cache_tv).performClick();
        assertEquals(OfflineCacheActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.fragment_system_setting_rate_tv).performClick();
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rate row opens a market URI built on the app's package name.
        assertEquals(Uri.parse("market://details?id=cn.lanvorio.androidapp.mobile"), rate.getData());
    }

    @Test
    public void networkChangeChecksTheLoginAndSaysWhenItIsNoLongerValid() throws Exception {
        CommonMainActivity main = openSettingsPage();
        User user = new User();
        user.setUser_authcode("no-such-authcode");
        // A user whose authcode the server rejects is set without logging in; the connectivity
        // broadcast must catch it.
        WehealDataCenter.getInstance().setCurrentUser(user);
        ShadowToast.reset();

        // The broadcast stands for a network change. The main screen is expected to check the
        // login and toast the message for code 110307, the same one SyncTest sees for a rejected
        // authcode.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(cn.lanvorio.androidapp.data.Error.getErrMsg(110307), ShadowToast.getTextOfLatestToast());
    }
}
