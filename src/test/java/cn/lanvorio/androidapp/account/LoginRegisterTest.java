/*
 * Drives login, registration, password reset and code requests through the real screens, with
 * StubServer answering the app's requests in the same process. Each test starts from a reset
 * server and with no current user. It then types into fields, clicks, and calls await, which idles
 * the main looper until a toast, a closing screen or a started screen shows that the reply was
 * handled. Screens the app starts are taken from the started-activity queue with next() and built
 * there, so each step of a flow relies on the previous step having started its screen. Some checks
 * read the server side directly: sent SMS codes and stored user JSON.
 */
package cn.lanvorio.androidapp.account;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.activity.CommonMainActivity;
import cn.lanvorio.androidapp.activity.LoginActivity;
import cn.lanvorio.androidapp.activity.PasswordSettingActivity;
import cn.lanvorio.androidapp.activity.RegisterActivity;
import cn.lanvorio.androidapp.data.WehealDataCenter;
import cn.lanvorio.androidapp.data.WehealDataService;
import cn.lanvorio.androidapp.data.model.BaseModel;
import cn.lanvorio.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static cn.lanvorio.androidapp.account.AccountUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginRegisterTest {

    /**
     * The shared server is reset so that no codes or accounts from other tests remain, and the
     * current user is cleared so every test starts logged out.
     */
    @Before
    public void setUp() {
        StubServer.shared().reset();
        WehealDataCenter.getInstance().setCurrentUser(null);
    }

    /**
     * The click sends the code for checking; the register screen closes only once the reply has
     * been handled, and next() then fails unless the screen it started is the password screen.
     */
    private PasswordSettingActivity passCode(RegisterActivity register) {
        register.findViewById(R.id.activity_register_next_btn).performClick();
        await(register::isFinishing);
        return next(PasswordSettingActivity.class);
    }

    /**
     * Both fields get the same password. The wait peeks rather than takes, so the started intent
     * stays queued for the caller's next().
     */
    private void setPassword(PasswordSettingActivity setting, String pwd) {
        type(setting, R.id.activity_pwd_setting_pwd_et, pwd);
        type(setting, R.id.activity_pwd_setting_confirm_pwd_et, pwd);
        setting.findViewById(R.id.activity_pwd_setting_submit_btn).performClick();
        await(() -> shadowOf(setting).peekNextStartedActivity() != null);
    }

    /**
     * Register: the login menu opens the register screen, which takes a code, then a password,
     * then leads to the main screen. The final logIn clears the current user first, so it passes
     * only if the server stored "pwd2024".
     */
    @Test
    public void registerWithSmsCodeSetPasswordThenLogIn() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        shadowOf(login).clickMenuItem(R.id.menu_activity_login_register);
        RegisterActivity register = next(RegisterActivity.class);
        fillCode(register, "13900000011");
        setPassword(passCode(register), "pwd2024");
        next(CommonMainActivity.class);
        assertEquals("13900000011", WehealDataCenter.getInstance().getCurrentUser().getUser_tel());

        logIn("13900000011", "pwd2024");
    }

    /**
     * Checks run in order: an empty name and an empty password are each refused with their own
     * toast; a wrong password reaches the server and comes back as error_pwd. The screen stays
     * open and nobody is logged in.
     */
    @Test
    public void loginRefusesEmptyFieldsAndWrongPassword() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        assertEquals(str(R.string.activity_login_username_error_toast), clickForToast(login, R.id.activity_login_go_btn));
        type(login, R.id.activity_login_name_et, SEED_PHONE);
        assertEquals(str(R.string.activity_login_pwd_error_toast), clickForToast(login, R.id.activity_login_go_btn));
        type(login, R.id.activity_login_pwd_et, "wrong1");
        assertEquals(str(R.string.error_pwd), clickForToast(login, R.id.activity_login_go_btn));
        assertFalse(login.isFinishing());
        assertNull(WehealDataCenter.getInstance().getCurrentUser());
    }

    /** The password travels in the request's body, not in its address (which servers and proxies log). */
    @Test
    public void passwordIsNotInTheRequestAddress() {
        // A one-slot array lets the callback hand the response back to the waiting loop below.
        final Response[] answer = new Response[1];
        WehealDataService.getUserService().login(SEED_PHONE, SEED_PWD, new Callback<BaseModel<String>>() {
            @Override
            public void success(BaseModel<String> model, Response response) {
                assertEquals(0, model.getErrorcode());
                answer[0] = response;
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed call is rethrown so it does not pass unnoticed.
                throw error;
            }
        });
        await(() -> answer[0] != null);
        // The URL is also the failure message, so a failing run shows the address that was sent.
        assertFalse(answer[0].getUrl(), answer[0].getUrl().contains(SEED_PWD));
    }

    /** The password screen closed while the new account's user is loaded: the answer is dropped, nothing crashes. */
    @Test
    public void passwordScreenClosedWhileTheUserLoads() throws Exception {
        // TYPE_KEY 1 opens the screen in register mode, as codeIsSentOnlyToTheRightKindOfNumber
        // relies on.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, new Intent().putExtra("TYPE_KEY", 1)).setup().get();
        fillCode(register, "13900000014");
        register.findViewById(R.id.activity_register_next_btn).performClick();
        await(register::isFinishing);
        // The intent is taken by hand instead of through next() because the test needs the
        // controller to close the screen itself later.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<PasswordSettingActivity> setting = Robolectric.buildActivity(PasswordSettingActivity.class, intent).setup();
        type(setting.get(), R.id.activity_pwd_setting_pwd_et, "pwd2024");
        type(setting.get(), R.id.activity_pwd_setting_confirm_pwd_et, "pwd2024");
        final Throwable[] crash = new Throwable[1];
        // Exceptions escaping on this thread are recorded instead of ending the run, so the test
        // can assert there were none.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            setting.get().findViewById(R.id.activity_pwd_setting_submit_btn).performClick();
            // registered: the answer comes to the main thread, whose handling asks for the user; the screen closes right after
            long deadline = System.currentTimeMillis() + 15000;
            // Polls the server only, without idling the looper, until the new user is stored; the
            // reply then waits unhandled on the main looper.
            while (StubServer.shared().userJson("13900000014") == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(5);
            }
            Thread.sleep(1000); // the answer is posted well within it; nothing runs on the main thread meanwhile
            // A marker posted after the queued reply: running one task at a time until the marker
            // runs handles the registration answer, which asks for the user, but not the user
            // answer that arrives later.
            final boolean[] handled = new boolean[1];
            new Handler(Looper.getMainLooper()).post(() -> handled[0] = true);
            while (!handled[0]) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            // The screen is finished and destroyed while the user request is still open.
            setting.get().finish();
            setting.pause().stop().destroy();
            // The late user answer must still set the current user, even though the screen that
            // asked is gone.
            await(() -> WehealDataCenter.getInstance().getCurrentUser() != null);
        } finally {
            // The default handler is restored so later tests on this thread are unaffected.
            Thread.currentThread().setUncaughtExceptionHandler(null);
        }
        assertNull(crash[0]);
        assertEquals("13900000014", WehealDataCenter.getInstance().getCurrentUser().getUser_tel());
    }

    /** The server out of service: asking for a code says so instead of waiting for ever. */
    @Test
    public void checkingTheNumberFailsWhenTheServerIsDown() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, new Intent().putExtra("TYPE_KEY", 1)).setup().get();
        type(register, R.id.activity_register_mobile_et, "13900000015");
        // Set after typing and undone in finally, because the server is shared with every later
        // test.
        StubServer.shared().setDown(true);
        try {
            assertEquals(str(R.string.error_unknown), clickForToast(register, R.id.activity_register_code_btn));
        } finally {
            StubServer.shared().setDown(false);
        }
        // No code was recorded for the number, so none was sent.
        assertNull(StubServer.shared().lastSmsCode("13900000015"));
    }

    @Test
    public void loggedInNumbersAreOfferedAtNextLogin() {
        // Two logins with the same number must leave a single suggestion, not two.
        logIn(SEED_PHONE, SEED_PWD);
        logIn(SEED_PHONE, SEED_PWD);
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // The name field's adapter holds the numbers offered at login.
        ListAdapter offered = ((AutoCompleteTextView) login.findViewById(R.id.activity_login_name_et)).getAdapter();
        assertEquals(1, offered.getCount());
        assertEquals(SEED_PHONE, offered.getItem(0));
    }

    @Test
    public void forgottenPasswordIsResetByCode() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.activity_login_forget_pwd_tv).performClick();
        RegisterActivity register = next(RegisterActivity.class);
        fillCode(register, SEED_PHONE);
        setPassword(passCode(register), "newpwd9");
        next(LoginActivity.class);
        logIn(SEED_PHONE, "newpwd9");
    }

    /** checkTel: 110303 (registered) refuses a register, 0 (new) refuses a forgotten password; no code is sent. */
    @Test
    public void codeIsSentOnlyToTheRightKindOfNumber() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
                new android.content.Intent().putExtra("TYPE_KEY", 1)).setup().get();
        type(register, R.id.activity_register_mobile_et, SEED_PHONE);
        // SEED_PHONE is already registered, so register mode refuses it.
        assertEquals(str(R.string.error_user_exit), clickForToast(register, R.id.activity_register_code_btn));
        assertNull(StubServer.shared().lastSmsCode(SEED_PHONE));

        RegisterActivity forgot = Robolectric.buildActivity(RegisterActivity.class,
                new android.content.Intent().putExtra("TYPE_KEY", 2)).setup().get();
        type(forgot, R.id.activity_register_mobile_et, "13900000012");
        assertEquals(str(R.string.error_user_not_exist), clickForToast(forgot, R.id.activity_register_code_btn));
        assertNull(StubServer.shared().lastSmsCode("13900000012"));
    }

    @Test
    public void wrongCodeIsRefused() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
                new android.content.Intent().putExtra("TYPE_KEY", 1)).setup().get();
        fillCode(register, "13900000013");
        String code = text(register, R.id.activity_register_code_et);
        // Picks a code sure to differ from the one sent: if "000000" was sent, "000001" is typed;
        // otherwise "000000".
        type(register, R.id.activity_register_code_et, code.equals("000000") ? "000001" : "000000");
        assertEquals(str(R.string.error_invalid_code), clickForToast(register, R.id.activity_register_next_btn));
        // The refused code keeps the screen open.
        assertFalse(register.isFinishing());
    }
}
