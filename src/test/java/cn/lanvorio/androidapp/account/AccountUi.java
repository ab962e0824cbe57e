package cn.lanvorio.androidapp.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.activity.LoginActivity;
import cn.lanvorio.androidapp.data.WehealDataCenter;
import cn.lanvorio.androidapp.data.model.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Drives the account screens the way a user does; the stub server answers in-process. */
final class AccountUi {
    static final String SEED_PHONE = "13800000001";
    static final String SEED_PWD = "abc123";

    private AccountUi() {
    }

    /** Idles the main looper until the condition holds (server replies arrive there). */
    static void await(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (!done.getAsBoolean()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    static int toasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
    }

    /** Clicks the view and waits for the toast it leads to. */
    static String clickForToast(Activity activity, int id) {
        int before = toasts();
        activity.findViewById(id).performClick();
        await(() -> toasts() > before);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Picks the menu item and waits for the toast it leads to. */
    static String menuForToast(Activity activity, int id) {
        int before = toasts();
        shadowOf(activity).clickMenuItem(id);
        await(() -> toasts() > before);
        return ShadowToast.getTextOfLatestToast();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The screen started last, which must be of the given class, created and shown. */
    static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Asks for a code on the phone/code screen and types in the one the stub "sent". */
    static void fillCode(Activity register, String phone) {
        type(register, R.id.activity_register_mobile_et, phone);
        assertEquals(str(R.string.activity_register_send_code_success_toast),
                clickForToast(register, R.id.activity_register_code_btn));
        type(register, R.id.activity_register_code_et, cn.lanvorio.stub.server.StubServer.shared().lastSmsCode(phone));
    }

    static User logIn(String phone, String pwd) {
        WehealDataCenter.getInstance().setCurrentUser(null);
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.activity_login_name_et, phone);
        type(login, R.id.activity_login_pwd_et, pwd);
        login.findViewById(R.id.activity_login_go_btn).performClick();
        await(login::isFinishing);
        User user = WehealDataCenter.getInstance().getCurrentUser();
        assertEquals(phone, user.getUser_tel());
        return user;
    }
}
