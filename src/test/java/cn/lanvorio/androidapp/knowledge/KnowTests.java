package cn.lanvorio.androidapp.knowledge;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;

import cn.lanvorio.androidapp.data.WehealDataCenter;
import cn.lanvorio.androidapp.data.model.User;
import cn.lanvorio.androidapp.processor.activity.LoginProcessor;
import cn.lanvorio.androidapp.social.SocialType;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the knowledge / Q&A tests share: waiting on the main looper, a finger's gestures, a login. */
final class KnowTests {

    private KnowTests() {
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

    /** A finger touches the view near its top and drags by dy pixels (up when negative), then lifts. */
    static void drag(View view, float dy) {
        float x = view.getWidth() / 2f;
        float y = 10;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Pulls the list down until the refresh spinner shows. The layout starts the refresh when the
     * spinner's move animation ends, which the framework reports from its draw pass; the host
     * draws nothing, so the test reports that end as the draw pass would.
     */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        drag(layout, 400);
        assertTrue(layout.isRefreshing());
        Field circle = SwipeRefreshLayout.class.getDeclaredField("mCircleView");
        circle.setAccessible(true);
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(circle.get(layout));
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        return fragment(activity.getSupportFragmentManager().getFragments(), type);
    }

    /** The first fragment of the type among these or, depth first, among their child fragments. */
    private static <T extends Fragment> T fragment(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments == null ? Collections.<Fragment>emptyList() : fragments) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            T child = f != null && f.getHost() != null ? fragment(f.getChildFragmentManager().getFragments(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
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
        processor.mobileLogin("13800000001", "abc123");
        waitFor(() -> user[0] != null);
        return user[0];
    }

    static void logout() {
        WehealDataCenter.getInstance().setCurrentUser(null);
    }
}
