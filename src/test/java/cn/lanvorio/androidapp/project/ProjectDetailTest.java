/*
 * Robolectric tests of the project detail screen (PhysiotherapyProjectDetailActivity): the
 * periods, acupoints, temperatures and times shown; acupoint videos downloaded, cached, resumed
 * and failed; favouriting with a chosen start day; and the start picker that opens the control
 * screen. setUp resets the data and loads project 1. open builds the screen from a project extra,
 * texts gathers every shown text, videoCard finds an acupoint's card by title and confirm presses
 * a dialog's positive button. Downloads and syncs finish in the background, so tests poll with
 * ProjectTests.waitFor.
 */
package cn.lanvorio.androidapp.project;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.activity.CommonControlActivity;
import cn.lanvorio.androidapp.activity.LoginActivity;
import cn.lanvorio.androidapp.activity.PhysiotherapyProjectDetailActivity;
import cn.lanvorio.androidapp.activity.VideoActivity;
import cn.lanvorio.androidapp.dao.DaoHelper;
import cn.lanvorio.androidapp.dao.MyProjectDao;
import cn.lanvorio.androidapp.data.WehealCache;
import cn.lanvorio.androidapp.data.model.Project;
import cn.lanvorio.androidapp.helper.ReflectHelper;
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProjectDetailTest {

    /**
     * Project 1, which has two 7-day periods: 第1-7天 and 第8-14天.
     */
    private Project mProject;

    @Before
    public void setUp() throws Exception {
        ProjectTests.reset();
        mProject = ProjectTests.loadProjects(1);
    }

    /**
     * The screen reads its project from the intent extra, so any Project object can be shown,
     * including one changed by addPeriod.
     */
    private PhysiotherapyProjectDetailActivity open(Project project) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhysiotherapyProjectDetailActivity.class)
                .putExtra(PhysiotherapyProjectDetailActivity.PROJECT_KEY, project);
        return Robolectric.buildActivity(PhysiotherapyProjectDetailActivity.class, intent).setup().get();
    }

    /**
     * The walk is depth-first and in child order. A TextView subclass such as Button adds its text
     * and is not descended into; any other non-group view adds nothing.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The video card whose title is this acupoint's. */
    private static View videoCard(PhysiotherapyProjectDetailActivity activity, String title) {
        ViewGroup wrapper = (ViewGroup) activity.findViewById(R.id.activity_physiotherapy_project_detail_wrapper);
        for (int i = 0; i < wrapper.getChildCount(); i++) {
            TextView tv = (TextView) wrapper.getChildAt(i).findViewById(R.id.view_part_activity_physiotherapy_project_detail_video_title);
            if (tv != null && title.equals(tv.getText().toString())) {
                return wrapper.getChildAt(i);
            }
        }
        throw new AssertionError("no video " + title);
    }

    /**
     * getLatestDialog returns null when no dialog was shown, which the no-acupoint test relies on.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses the latest dialog's positive button (its handler runs on the main looper). */
    private static void confirm() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling drains the main looper, so toasts and started activities from the click can be
        // seen right after confirm returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsPeriodsAcupointsTemperaturesAndTimes() {
        PhysiotherapyProjectDetailActivity activity = open(mProject);
        assertEquals("颈肩调理", activity.getSupportActionBar().getTitle());
        List<String> texts = new ArrayList<>();
        // The walk starts from the root view, so texts outside the wrapper, such as the total
        // length, are collected too.
        texts(activity.findViewById(R.id.activity_physiotherapy_project_detail_wrapper).getRootView(), texts);
        // Passing texts.toString() as the message prints every collected text if the assertion
        // fails.
        assertTrue(texts.toString(), texts.contains("疗程总时长：14天"));
        assertTrue(texts.contains("第1-7天") && texts.contains("第8-14天"));
        assertTrue(texts.contains("大椎") && texts.contains("温度：45℃") && texts.contains("时间：20分钟"));
        assertTrue(texts.contains("风池") && texts.contains("温度：43℃") && texts.contains("时间：15分钟"));
    }

    /** A tap downloads the video with the progress shown, then plays it; a cached one plays at once. */
    @Test
    public void videoDownloadsThenPlaysAndCachedPlaysWithoutDownload() throws Exception {
        final PhysiotherapyProjectDetailActivity activity = open(mProject);
        View card = videoCard(activity, "大椎");
        View progress = card.findViewById(R.id.view_part_activity_physiotherapy_project_detail_video_progress_bar);
        card.findViewById(R.id.view_part_activity_physiotherapy_project_detail_video_preview).performClick();
        // Right after the tap, the progress bar shows and the play icon hides while the download
        // runs.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.view_part_activity_physiotherapy_project_detail_video_play_iv).getVisibility());

        // A lambda can only capture effectively final locals, so the intent is written into a
        // one-element array. It must be kept because getNextStartedActivity removes what it
        // returns.
        final Intent[] next = new Intent[1];
        ProjectTests.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(VideoActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("大椎", next[0].getStringExtra(VideoActivity.VIDEO_TITLE_KEY));
        File video = new File(next[0].getStringExtra(VideoActivity.VIDEO_URL_KEY));
        assertEquals(35, video.length());
        assertEquals(View.GONE, progress.getVisibility());

        // The second tap keeps the progress bar hidden and passes the same local path at once, so
        // the cached file is reused.
        card.findViewById(R.id.view_part_activity_physiotherapy_project_detail_video_preview).performClick();
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(video.getPath(), shadowOf(activity).getNextStartedActivity().getStringExtra(VideoActivity.VIDEO_URL_KEY));
        // Building VideoActivity from the received intent checks that it can start with these
        // extras.
        Robolectric.buildActivity(VideoActivity.class, next[0]).setup();

        // the finger test plays the app's own video
        videoCard(activity, "手指测试").findViewById(R.id.view_part_activity_physiotherapy_project_detail_video_preview).performClick();
        assertTrue(new File(shadowOf(activity).getNextStartedActivity().getStringExtra(VideoActivity.VIDEO_URL_KEY)).length() > 0);
    }

    /** A download left part-way is finished from a server that sends the whole file, chunked, whatever the range. */
    @Test
    public void partDownloadedVideoCompletedFromAServerWithoutRanges() throws Exception {
        // The expected bytes are read straight from the stub server's data file.
        byte[] whole = Files.readAllBytes(new File("stubs/server/data/files/video/dazhui.mp4").toPath());
        // The part file is the cache's file for the video URL with "temp" appended. It holds the
        // first 10 bytes, as a download stopped part-way would leave.
        File part = WehealCache.get(RuntimeEnvironment.getApplication(), "acupoint-video-cache")
                .fileNotNull(StubServer.shared().getEndpoint() + "/files/video/dazhui.mp4temp", ".mp4");
        Files.write(part.toPath(), Arrays.copyOf(whole, 10));
        // With plain files on, the server sends the whole file whatever range is asked. If the
        // client appended that body after its 10 bytes, the result would be 10 bytes too long and
        // the array comparison would fail.
        StubServer.shared().setPlainFiles(true);
        final PhysiotherapyProjectDetailActivity activity = open(mProject);
        videoCard(activity, "大椎").findViewById(R.id.view_part_activity_physiotherapy_project_detail_video_preview).performClick();
        final Intent[] next = new Intent[1];
        ProjectTests.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertArrayEquals(whole, Files.readAllBytes(new File(next[0].getStringExtra(VideoActivity.VIDEO_URL_KEY)).toPath()));
    }

    @Test
    public void failedDownloadSaysSo() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the download cannot start, so the screen shows the failure toast
        // and opens no player.
        shadowOf(cm).setActiveNetworkInfo(null);
        PhysiotherapyProjectDetailActivity activity = open(mProject);
        videoCard(activity, "风池").findViewById(R.id.view_part_activity_physiotherapy_project_detail_video_preview).performClick();
        ProjectTests.waitFor(() -> "视频下载失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Favouriting needs a login; then a start day is picked, stored, synced, and it can be removed. */
    @Test
    public void favouriteFromAStartDayThenRemove() throws Exception {
        // get(1) takes the second project in query order, which the assertions below know as
        // project id 2.
        final Project project = DaoHelper.getInstance().getSession().getProjectDao().queryBuilder().list().get(1);
        ActivityController<PhysiotherapyProjectDetailActivity> detail = Robolectric.buildActivity(PhysiotherapyProjectDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PhysiotherapyProjectDetailActivity.class)
                        .putExtra(PhysiotherapyProjectDetailActivity.PROJECT_KEY, project)).setup();
        PhysiotherapyProjectDetailActivity activity = detail.get();
        // Without a login, favouriting goes to the login screen instead of showing the day picker.
        shadowOf(activity).clickMenuItem(R.id.menu_activity_physiotherapy_project_detail_favorite);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // logged in, back on the same page
        detail.pause();
        final long userId = ProjectTests.login().getUser_id();
        detail.resume();
        shadowOf(activity).clickMenuItem(R.id.menu_activity_physiotherapy_project_detail_favorite);
        ((NumberPicker) latestDialog().findViewById(R.id.view_dialog_number_picker_np)).setValue(4);
        confirm();
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        MyProjectDao dao = DaoHelper.getInstance().getSession().getMyProjectDao();
        assertEquals(4, dao.queryBuilder().where(MyProjectDao.Properties.User_id.eq(userId),
                MyProjectDao.Properties.Project_id.eq(2L)).unique().getMy_project_time());
        ProjectTests.waitFor(() -> DaoHelper.getInstance().getSession().getProjectOperationDao().count() == 0);
        assertEquals(Integer.valueOf(4), StubServer.shared().userProjects(ProjectTests.PHONE).get(2L));

        // On a project already favourited, the same menu item asks to remove it. The local count
        // is checked for project 2 across all users.
        shadowOf(activity).clickMenuItem(R.id.menu_activity_physiotherapy_project_detail_favorite);
        confirm();
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
        assertEquals(0, dao.queryBuilder().where(MyProjectDao.Properties.Project_id.eq(2L)).count());
        // Removal reaches the server later, so the test polls until the server no longer has
        // project 2.
        ProjectTests.waitFor(() -> !StubServer.shared().userProjects(ProjectTests.PHONE).containsKey(2L));
    }

    /** Start picks a period and opens the control screen with that project and period. */
    @Test
    public void startPeriodOpensControlScreen() {
        // Picker value 1 selects the second period, which is index 1.
        PhysiotherapyProjectDetailActivity activity = open(mProject);
        activity.findViewById(R.id.activity_physiotherapy_project_detail_start_btn).performClick();
        ((NumberPicker) latestDialog().findViewById(R.id.view_dialog_number_picker_np)).setValue(1);
        confirm();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReflectHelper.getInstance().getControlActivityClass().getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra(CommonControlActivity.PERIOD_INDEX_KEY, -1));

        // Building the control screen from that intent checks it opens with the same project,
        // shown by its title.
        CommonControlActivity control = (CommonControlActivity) Robolectric.buildActivity(
                ReflectHelper.getInstance().getControlActivityClass(), next).setup().get();
        assertEquals("颈肩调理", control.getSupportActionBar().getTitle());
    }

    /**
     * Each period's days count on from all before it; a period without acupoints is not offered,
     * and the picker and a saved day both start the project's own period.
     */
    @Test
    public void laterPeriodsCountOnAndStartTheirOwnPeriod() throws Exception {
        // This adds a 3-day period with no acupoints, then a 7-day period with 关元. The periods
        // become 7, 7, 3 and 7 days, so the last covers days 18–24.
        ProjectTests.addPeriod(1, 3, null);
        Project project = ProjectTests.addPeriod(1, 7, "关元");
        ProjectTests.login();
        PhysiotherapyProjectDetailActivity activity = open(project);
        List<String> texts = new ArrayList<>();
        texts(activity.findViewById(R.id.activity_physiotherapy_project_detail_wrapper), texts);
        assertTrue(texts.toString(), texts.contains("第18-24天"));

        activity.findViewById(R.id.activity_physiotherapy_project_detail_start_btn).performClick();
        ((NumberPicker) latestDialog().findViewById(R.id.view_dialog_number_picker_np)).setValue(2);
        confirm();
        assertEquals(3, shadowOf(activity).getNextStartedActivity().getIntExtra(CommonControlActivity.PERIOD_INDEX_KEY, -1));

        // favourited at the 21st day (0-based 20)
        shadowOf(activity).clickMenuItem(R.id.menu_activity_physiotherapy_project_detail_favorite);
        ((NumberPicker) latestDialog().findViewById(R.id.view_dialog_number_picker_np)).setValue(20);
        confirm();
        // No picker is confirmed here, so with a saved day the start goes straight to the control
        // screen in that day's period.
        activity.findViewById(R.id.activity_physiotherapy_project_detail_start_btn).performClick();
        assertEquals(3, shadowOf(activity).getNextStartedActivity().getIntExtra(CommonControlActivity.PERIOD_INDEX_KEY, -1));
    }

    /** A project whose periods have no acupoints has nothing to start. */
    @Test
    public void startWithoutAcupointsOpensNothing() {
        DaoHelper.getInstance().getSession().getAcupointDao().deleteAll();
        // clear() drops the session's cached entities, so load() reads the project afresh and
        // finds no acupoints.
        DaoHelper.getInstance().getSession().clear();
        PhysiotherapyProjectDetailActivity activity = open(DaoHelper.getInstance().getSession().getProjectDao().load(mProject.getId()));
        activity.findViewById(R.id.activity_physiotherapy_project_detail_start_btn).performClick();
        // With nothing to start, neither the period picker nor the control screen appears.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
