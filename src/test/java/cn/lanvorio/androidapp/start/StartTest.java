/*
 * Covers the app's start against the stub server: the splash and its ad, the main screen's four
 * pages and tabs, the therapy page's buttons, back-to-exit and the update offer at start. Tests
 * drive real activities through Robolectric and run the main looper, either until a condition
 * holds or for a set span of its clock. The timed runs reach delayed steps such as the splash
 * hand-over and the back-press window. Native graphics mode makes icons draw real pixels, which
 * assertFocus reads to tell which tab is selected. The stub server is reset before and after each
 * test.
 */
package cn.lanvorio.androidapp.start;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanvorio.androidapp.activity.CommonMainActivity;
import cn.lanvorio.androidapp.activity.ControlActivity;
import cn.lanvorio.androidapp.activity.LoginActivity;
import cn.lanvorio.androidapp.activity.MineActivity;
import cn.lanvorio.androidapp.activity.PersonalSettingActivity;
import cn.lanvorio.androidapp.activity.PhysiotherapyProjectActivity;
import cn.lanvorio.androidapp.activity.SplashActivity;
import cn.lanvorio.androidapp.dao.DaoHelper;
import cn.lanvorio.androidapp.data.WehealCache;
import cn.lanvorio.androidapp.data.WehealDataCenter;
import cn.lanvorio.androidapp.data.model.User;
import cn.lanvorio.androidapp.mobile.R;
import cn.lanvorio.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: splash (default, then the server's ad), main screen with its four pages, back
 * twice to exit, the update offer at start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /**
     * The colour the test expects at the centre of the selected tab's icon, and at no other tab's.
     */
    private static final int FOCUS = 0xFFE4572E;

    private Application mApp;

    @Before
    public void setUp() {
        StubServer.shared().reset();
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // the version raised below must not reach other test classes
        StubServer.shared().reset();
    }

    /**
     * Runs the main-looper tasks that are due, without moving the clock, until the condition
     * holds; it fails after 10 seconds of wall time.
     */
    private static void idleUntil(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    @Test
    public void splashShowsDefaultThenTheServersAdOnTheNextStartAndOpensMainScreen() throws Exception {
        // the database is held until the window is up: the splash looks up its ads after that
        SQLiteDatabase db = DaoHelper.getInstance().getSession().getDatabase();
        // While this transaction is open, the splash's first lookup of its ads finds none, so it
        // must fall back to the default view. The transaction ends without being marked
        // successful, so nothing is committed.
        db.beginTransaction();
        final SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
        db.endTransaction();
        final String adUrl = StubServer.shared().getEndpoint() + "/files/img/ad1.png";
        final WehealCache cache = WehealCache.get(mApp, "ad-cache");
        // The first start shows the default view and meanwhile downloads the server's ad into the
        // ad cache for the next start.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return first.findViewById(R.id.activity_splash_default).getVisibility() == View.VISIBLE
                        && cache.getAsBitmap(adUrl) != null;
            }
        });
        assertEquals(View.GONE, first.findViewById(R.id.activity_splash_iv).getVisibility());
        // The looper clock has not moved since setup. So the splash must wait more than 3400 ms,
        // and no more than 3600 ms, before it opens the main screen and finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3400));
        assertNull(shadowOf(first).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(CommonMainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        // The second start finds the cached ad and shows it in place of the default view.
        final SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final ImageView ad = (ImageView) second.findViewById(R.id.activity_splash_iv);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ad.getVisibility() == View.VISIBLE;
            }
        });
        // Matching widths are taken as the sign that the shown bitmap is the cached ad.
        assertEquals(cache.getAsBitmap(adUrl).getWidth(), ((BitmapDrawable) ad.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, second.findViewById(R.id.activity_splash_default).getVisibility());
    }

    @Test
    public void tabsAndSwipeSwitchTheFourPagesWithTitleAndIcons() throws Exception {
        CommonMainActivity main = Robolectric.buildActivity(CommonMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) main.findViewById(R.id.activity_main_display_vp);
        ActionBar bar = main.getSupportActionBar();
        int[] tabs = {R.id.activity_main_physiotherapy_tab, R.id.activity_main_knowledge_tab,
                R.id.activity_main_social_tab, R.id.activity_main_system_setting_tab};
        assertEquals("理疗中心", bar.getTitle());
        assertFocus(main, tabs, 0);
        // The reset server reports the app's own version, so no update dialog may appear at start.
        assertNull("same version: no update offer", ShadowDialog.getLatestDialog());

        // a finger swipe from right to left: the knowledge page with its tabs in the action bar
        long t = SystemClock.uptimeMillis();
        // The swipe runs from x 300 to x 20 at a fixed height. Ten moves of 28 px, 10 ms apart,
        // and a lift at 110 ms make it long and fast enough for the pager to change page.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 300 - i * 28, 200, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 20, 200, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertFocus(main, tabs, 1);
        assertOpen(pager, 1);
        // The knowledge page swaps the title for a custom action bar view that holds a two-tab
        // TabLayout.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0);
        assertFalse((bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0);
        assertEquals(2, ((TabLayout) bar.getCustomView().findViewById(R.id.view_actionbar_fragment_knowledge_tablayout)).getTabCount());

        String[] titles = {"理疗中心", "健康知识", "问答", "设置"};
        // Visits pages 3, 2 and 0 through their tabs. Starting from page 1's custom view, each
        // must show its own title again, show no custom view, and have its fragment open.
        for (int page : new int[] {3, 2, 0}) {
            main.findViewById(tabs[page]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, pager.getCurrentItem());
            assertEquals(titles[page], bar.getTitle());
            assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0);
            assertFalse((bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0);
            assertFocus(main, tabs, page);
            assertOpen(pager, page);
        }
        assertEquals(4, pager.getAdapter().getCount());
    }

    @Test
    public void therapyPageButtonsOpenTheirScreensAndAskForTheLoginFirst() {
        CommonMainActivity main = Robolectric.buildActivity(CommonMainActivity.class).setup().get();
        int[] buttons = {R.id.fragment_physiotherapy_center_portion_iv, R.id.fragment_physiotherapy_center_mine_btn,
                R.id.fragment_physiotherapy_center_project_btn, R.id.fragment_physiotherapy_center_control_btn};
        // Logged out, the portrait and mine buttons lead to the login screen, while the project
        // and control buttons open their screens directly.
        Class<?>[] loggedOut = {LoginActivity.class, LoginActivity.class, PhysiotherapyProjectActivity.class, ControlActivity.class};
        Class<?>[] loggedIn = {PersonalSettingActivity.class, MineActivity.class, PhysiotherapyProjectActivity.class, ControlActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(loggedOut[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // Setting a current user with an authcode is enough for the buttons to take their
        // logged-in targets.
        User user = new User();
        user.setUser_authcode("authcode");
        WehealDataCenter.getInstance().setCurrentUser(user);
        try {
            for (int i = 0; i < buttons.length; i++) {
                main.findViewById(buttons[i]).performClick();
                assertEquals(loggedIn[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            }
        } finally {
            // Cleared in finally so that a failed assertion does not leave a logged-in user
            // behind, since the data center outlives the test.
            WehealDataCenter.getInstance().setCurrentUser(null);
        }
    }

    private static void assertOpen(ViewPager pager, int page) {
        // The fragment at that page must be resumed and its view attached to a parent.
        Fragment fragment = ((FragmentPagerAdapter) pager.getAdapter()).getItem(page);
        assertTrue("page " + page, fragment.isResumed() && fragment.getView().getParent() != null);
    }

    private static void assertFocus(CommonMainActivity main, int[] tabs, int selected) {
        for (int i = 0; i < tabs.length; i++) {
            // Index 1 of the compound drawables is the top one, the tab's icon; only its centre
            // pixel is read.
            BitmapDrawable icon = (BitmapDrawable) ((TextView) main.findViewById(tabs[i])).getCompoundDrawables()[1];
            int color = icon.getBitmap().getPixel(icon.getBitmap().getWidth() / 2, icon.getBitmap().getHeight() / 2);
            // Passes only when the selected tab has the focus colour and every other tab lacks it.
            assertEquals("tab " + i, i == selected, color == FOCUS);
        }
    }

    @Test
    public void backTwiceExitsAndTheDeviceListenerEndsWithTheScreen() throws Exception {
        ActivityController<CommonMainActivity> controller = Robolectric.buildActivity(CommonMainActivity.class).setup();
        CommonMainActivity main = controller.get();
        // the main screen hears the device's connection broadcasts
        mApp.sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_GATT_CONNECTED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mApp.getString(R.string.activity_control_ble_connected), ShadowToast.getTextOfLatestToast());

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // too late for a second press: it counts as a first one again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());

        // Once the screen is destroyed, the same broadcast must show no toast, which shows its
        // receiver ended with the screen.
        controller.pause().stop().destroy();
        ShadowToast.reset();
        mApp.sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_GATT_CONNECTED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newerVersionOnTheServerIsOfferedAtStartAndItsApkDownloaded() throws Exception {
        StubServer.shared().setAppVersion(2, "1.1.0", "修复连接问题");
        // a main screen left before the answer comes offers nothing
        ActivityController<CommonMainActivity> left = Robolectric.buildActivity(CommonMainActivity.class).create();
        left.get().finish();
        left.destroy();
        Robolectric.buildActivity(CommonMainActivity.class).setup();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                Dialog latest = ShadowDialog.getLatestDialog();
                return latest != null && latest.isShowing();
            }
        });
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("修复连接问题", ((TextView) offer.findViewById(android.R.id.message)).getText().toString());

        // Accepting the offer downloads the APK and then starts a view intent to install it. The
        // wait peeks, so the intent stays in the record for the check below.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                Intent next = shadowOf(mApp).peekNextStartedActivity();
                return next != null && Intent.ACTION_VIEW.equals(next.getAction());
            }
        });
        Intent install = shadowOf(mApp).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file the install intent points to must match the stub server's APK byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/files/app/lanvorio.apk").toPath()),
                Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        int offers = 0;
        // Counts every shown dialog whose message is these notes; exactly one means only the fully
        // set-up screen offered the update.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = (TextView) dialog.findViewById(android.R.id.message);
            offers += message != null && "修复连接问题".contentEquals(message.getText()) ? 1 : 0;
        }
        assertEquals("the screen left offers nothing", 1, offers);
    }
}
