package cn.lanvorio.androidapp.account;

import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.activity.CommonMainActivity;
import cn.lanvorio.androidapp.activity.LoginActivity;
import cn.lanvorio.androidapp.activity.PasswordSettingActivity;
import cn.lanvorio.androidapp.activity.RegisterActivity;
import cn.lanvorio.androidapp.data.WehealDataCenter;
import cn.lanvorio.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static cn.lanvorio.androidapp.account.AccountUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginRegisterTest {

    @Before
    public void setUp() {
        StubServer.shared().reset();
        WehealDataCenter.getInstance().setCurrentUser(null);
    }

    private PasswordSettingActivity passCode(RegisterActivity register) {
        register.findViewById(R.id.activity_register_next_btn).performClick();
        await(register::isFinishing);
        return next(PasswordSettingActivity.class);
    }

    private void setPassword(PasswordSettingActivity setting, String pwd) {
        type(setting, R.id.activity_pwd_setting_pwd_et, pwd);
        type(setting, R.id.activity_pwd_setting_confirm_pwd_et, pwd);
        setting.findViewById(R.id.activity_pwd_setting_submit_btn).performClick();
        await(() -> shadowOf(setting).peekNextStartedActivity() != null);
    }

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

    @Test
    public void loggedInNumbersAreOfferedAtNextLogin() {
        logIn(SEED_PHONE, SEED_PWD);
        logIn(SEED_PHONE, SEED_PWD);
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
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
        type(register, R.id.activity_register_code_et, code.equals("000000") ? "000001" : "000000");
        assertEquals(str(R.string.error_invalid_code), clickForToast(register, R.id.activity_register_next_btn));
        assertFalse(register.isFinishing());
    }
}
