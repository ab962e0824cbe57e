/*
 * Tests WeChat and Weibo sign-in and binding by driving the login and personal settings screens.
 * authorize taps a social button and, for WeChat, builds the WXEntryActivity the SDK starts, which
 * hands the result back to the app. logInAndBindPhone follows an unknown social account to the
 * register screen and binds a phone. logOutAndInAgain checks that the same account then gets
 * straight in. Results are checked on the current user's flags and in the JSON the server stores.
 */
package cn.lanvorio.androidapp.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.activity.CommonMainActivity;
import cn.lanvorio.androidapp.activity.LoginActivity;
import cn.lanvorio.androidapp.activity.PersonalSettingActivity;
import cn.lanvorio.androidapp.activity.RegisterActivity;
import cn.lanvorio.androidapp.data.WehealDataCenter;
import cn.lanvorio.androidapp.data.model.User;
import cn.lanvorio.androidapp.mobile.wxapi.WXEntryActivity;
import cn.lanvorio.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static cn.lanvorio.androidapp.account.AccountUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WeChat and Weibo through the SDK stand-ins: login, binding a phone, binding from personal settings. */
@RunWith(RobolectricTestRunner.class)
public class SocialAccountTest {

    @Before
    public void setUp() {
        StubServer.shared().reset();
        WehealDataCenter.getInstance().setCurrentUser(null);
    }

    /** Taps the button; WeChat answers by opening the app's WXEntryActivity, Weibo straight to the listener. */
    private void authorize(Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        // Idling runs the work the click posted, so any screen it starts is queued before the
        // peek.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A peek, so an intent that is not for WXEntryActivity stays queued for the caller.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (intent != null && WXEntryActivity.class.getName().equals(intent.getComponent().getClassName())) {
            next(WXEntryActivity.class);
        }
    }

    private User logInAndBindPhone(int buttonId, int type, String phone) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        authorize(login, buttonId);
        // an unknown social account (errorcode 110310) is sent to bind a phone
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent intent = shadowOf(login).peekNextStartedActivity();
        // TYPE_KEY 10 is used for WeChat and 11 for Weibo; both carry the social token and open id
        // to the register screen.
        assertEquals(type, intent.getIntExtra("TYPE_KEY", 0));
        assertNotNull(intent.getStringExtra("THIRD_ACCESS_TOKEN_KEY"));
        assertNotNull(intent.getStringExtra("THIRD_OPEN_ID_KEY"));
        RegisterActivity register = next(RegisterActivity.class);
        fillCode(register, phone);
        // Unlike a plain registration, no password step follows: the register screen leads
        // straight to the main screen.
        register.findViewById(R.id.activity_register_next_btn).performClick();
        await(register::isFinishing);
        next(CommonMainActivity.class);
        User user = WehealDataCenter.getInstance().getCurrentUser();
        assertEquals(phone, user.getUser_tel());
        return user;
    }

    /** Logged out, the same WeChat or Weibo user signs in again: straight in, with no phone to bind. */
    private void logOutAndInAgain(int buttonId, String phone) {
        // Logs out through the settings screen's exit button, just as a user would.
        Robolectric.setupActivity(PersonalSettingActivity.class).findViewById(R.id.activity_personal_setting_exit_btn).performClick();
        ActivityController<LoginActivity> earlier = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // a login screen opened before this one closes only now: the answer still reaches this one
        earlier.pause().stop().destroy();
        authorize(login, buttonId);
        await(login::isFinishing);
        assertEquals(phone, WehealDataCenter.getInstance().getCurrentUser().getUser_tel());
    }

    @Test
    public void weChatLoginBindsANewPhone() {
        // WeChat with a new number; a true unionid flag means the new account is linked to WeChat.
        assertTrue(logInAndBindPhone(R.id.activity_login_weixin_login_btn, 10, "13900000021").isUser_unionid());
        logOutAndInAgain(R.id.activity_login_weixin_login_btn, "13900000021");
    }

    @Test
    public void weiboLoginBindsARegisteredPhone() {
        // Weibo bound to the already registered seeded number; the server's stored user must
        // record the link.
        assertTrue(logInAndBindPhone(R.id.activity_login_weibo_login_btn, 11, SEED_PHONE).isWeibo_uid());
        assertTrue(StubServer.shared().userJson(SEED_PHONE).contains("\"weibo_uid\":true"));
        logOutAndInAgain(R.id.activity_login_weibo_login_btn, SEED_PHONE);
    }

    @Test
    public void bindAndUnbindFromPersonalSettings() {
        logIn(SEED_PHONE, SEED_PWD);
        PersonalSettingActivity setting = Robolectric.setupActivity(PersonalSettingActivity.class);
        // Each pair holds a social row and the label that shows whether it is bound.
        int[][] rows = {{R.id.activity_personal_setting_weixin_rl, R.id.activity_personal_setting_weixin_tv},
                {R.id.activity_personal_setting_weibo_rl, R.id.activity_personal_setting_weibo_tv}};
        for (int[] row : rows) {
            assertEquals(str(R.string.activity_personal_setting_not_bind), text(setting, row[1]));
            int before = toasts();
            // On an unbound row the tap starts authorization, and a bind toast and the "bound"
            // label follow.
            authorize(setting, row[0]);
            await(() -> toasts() > before);
            assertEquals(str(R.string.activity_personal_setting_bind_success_toast), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            assertEquals(str(R.string.activity_personal_setting_already_bind), text(setting, row[1]));

            // On a bound row the same tap asks for confirmation; the positive button unbinds it.
            setting.findViewById(row[0]).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            int shown = toasts();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            await(() -> toasts() > shown);
            assertEquals(str(R.string.activity_personal_setting_unbind_success), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            assertEquals(str(R.string.activity_personal_setting_not_bind), text(setting, row[1]));
        }
        String user = StubServer.shared().userJson(SEED_PHONE);
        // After the loop both links are removed on the server as well.
        assertTrue(user.contains("\"weibo_uid\":false") && user.contains("\"user_unionid\":false"));
    }
}
