/*
 * Covers what a logged-in user changes on the personal settings screen: password, name, portrait,
 * phone and logging out. setUp resets the server, logs the seeded account in through the login
 * screen, and builds the settings screen with a controller kept in fields. Tests follow the
 * settings rows into the screens they open and assert toasts, shown text, the current user in
 * WehealDataCenter and the JSON the server stores. Pausing and resuming the kept controller makes
 * the settings screen show changes made elsewhere.
 */
package cn.lanvorio.androidapp.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.activity.ClipPortionActivity;
import cn.lanvorio.androidapp.activity.CommonMainActivity;
import cn.lanvorio.androidapp.activity.PersonalSettingActivity;
import cn.lanvorio.androidapp.activity.RegisterActivity;
import cn.lanvorio.androidapp.activity.ResetPasswordActivity;
import cn.lanvorio.androidapp.activity.UserNameModifyActivity;
import cn.lanvorio.androidapp.data.WehealDataCenter;
import cn.lanvorio.androidapp.data.model.User;
import cn.lanvorio.androidapp.helper.UserHelper;
import cn.lanvorio.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import static cn.lanvorio.androidapp.account.AccountUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The logged-in user's own settings: password, name, portrait, phone, log out. */
@RunWith(RobolectricTestRunner.class)
public class PersonalSettingTest {

    /**
     * Kept so tests can pause and resume the settings screen after another screen has changed the
     * user.
     */
    private ActivityController<PersonalSettingActivity> mController;
    private PersonalSettingActivity mSetting;

    @Before
    public void setUp() {
        StubServer.shared().reset();
        // A real login, so the current user carries the authcode the server issued.
        logIn(SEED_PHONE, SEED_PWD);
        mController = Robolectric.buildActivity(PersonalSettingActivity.class).setup();
        mSetting = mController.get();
    }

    @Test
    public void changePasswordNeedsTheOldOne() {
        // The password row is expected to show the modify label.
        assertEquals(str(R.string.activity_personal_setting_modify), text(mSetting, R.id.activity_personal_setting_pwd_tv));
        mSetting.findViewById(R.id.activity_personal_setting_pwd_rl).performClick();
        ResetPasswordActivity reset = next(ResetPasswordActivity.class);
        type(reset, R.id.activity_reset_pwd_old_et, "wrong1");
        type(reset, R.id.activity_reset_pwd_new_et, "newpwd1");
        type(reset, R.id.activity_reset_pwd_confirm_et, "newpwd1");
        // A wrong old password is refused by the server; the right one is accepted and closes the
        // screen. The last logIn passes only if the server now holds "newpwd1".
        assertEquals(str(R.string.error_pwd), clickForToast(reset, R.id.activity_reset_pwd_submit_btn));
        type(reset, R.id.activity_reset_pwd_old_et, SEED_PWD);
        assertEquals(str(R.string.activity_reset_pwd_success_toast), clickForToast(reset, R.id.activity_reset_pwd_submit_btn));
        assertTrue(reset.isFinishing());
        logIn(SEED_PHONE, "newpwd1");
    }

    @Test
    public void changeUserName() {
        mSetting.findViewById(R.id.activity_personal_setting_name_rl).performClick();
        UserNameModifyActivity modify = next(UserNameModifyActivity.class);
        // A name of only spaces counts as empty and is refused with the menu's error toast.
        type(modify, R.id.activity_user_name_modify_et, "  ");
        assertEquals(str(R.string.activity_user_name_modify_menu_error_toast), menuForToast(modify, R.id.menu_activity_user_name_modify_menu_save));
        type(modify, R.id.activity_user_name_modify_et, "小蓝");
        assertEquals(str(R.string.activity_user_name_modify_success_toast), menuForToast(modify, R.id.menu_activity_user_name_modify_menu_save));
        // Pause and resume make the settings screen show the new name; the server's stored JSON
        // must also hold it.
        mController.pause().resume();
        assertEquals("小蓝", text(mSetting, R.id.activity_personal_setting_name_tv));
        assertTrue(StubServer.shared().userJson(SEED_PHONE).contains("小蓝"));
    }

    @Test
    public void expiredLoginIsReported() {
        // An authcode the server does not know, so the save request is answered with
        // error_invalid_authcode.
        WehealDataCenter.getInstance().getCurrentUser().setUser_authcode("expired");
        UserNameModifyActivity modify = Robolectric.setupActivity(UserNameModifyActivity.class);
        assertEquals(str(R.string.error_invalid_authcode), menuForToast(modify, R.id.menu_activity_user_name_modify_menu_save));
    }

    /**
     * Native graphics mode so the PNG written here decodes into real pixels for the pixel check
     * below.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void portraitIsClippedUploadedAndShownOnTheTherapyPage() throws Exception {
        // The portrait row opens a chooser dialog: item 1 leads to the camera, as asserted here,
        // and item 0 to the gallery, as galleryPickWithoutAPath shows.
        mSetting.findViewById(R.id.activity_personal_setting_portion_rl).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult camera = shadowOf(mSetting).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // the camera app writes its photo where the app reads it
        File photo = new File(Environment.getExternalStorageDirectory(), "portion.png");
        photo.getParentFile().mkdirs();
        // A 200 x 120 image in one colour, so any pixel of the clipped, uploaded and reloaded
        // portrait should match; pixel (2, 2) is checked below.
        Bitmap shot = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        shot.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The camera result carries no data; the app reads the photo from the file written above.
        shadowOf(mSetting).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ClipPortionActivity clip = next(ClipPortionActivity.class);
        // Idling lets the clip screen load the photo before saving.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(str(R.string.activity_clip_portion_success_toast), menuForToast(clip, R.id.menu_activity_clip_portion_save));
        String head = WehealDataCenter.getInstance().getCurrentUser().getUser_head();
        // The stored head address starts with the server's endpoint, so the portrait was uploaded
        // there.
        assertTrue(head, head.startsWith(StubServer.shared().getEndpoint()));

        // The main screen loads the portrait asynchronously, so the check waits until its drawable
        // is a bitmap with the expected pixel.
        ActivityController<CommonMainActivity> main = Robolectric.buildActivity(CommonMainActivity.class).setup();
        ImageView portrait = (ImageView) main.get().findViewById(R.id.fragment_physiotherapy_center_portion_iv);
        BooleanSupplier shown = () -> portrait.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) portrait.getDrawable()).getBitmap().getPixel(2, 2) == 0xFF3366CC;
        await(shown);

        // logged out the page shows the default; logged in again, the portrait is loaded again
        mSetting.findViewById(R.id.activity_personal_setting_exit_btn).performClick();
        // After logging out, resuming shows something other than the uploaded portrait; after
        // logging in again and resuming, the portrait is loaded again.
        main.pause().resume();
        assertFalse(shown.getAsBoolean());
        logIn(SEED_PHONE, SEED_PWD);
        main.pause().resume();
        await(shown);
    }

    /** A picked image whose provider gives no row: the clip screen gets no path and closes, nothing crashes. */
    @Test
    public void galleryPickWithoutAPath() {
        mSetting.findViewById(R.id.activity_personal_setting_portion_rl).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult gallery = shadowOf(mSetting).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // The content URI names a media row the test never adds, so the query finds nothing.
        shadowOf(mSetting).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // The clip screen closes during its own setup because it gets no path.
        assertTrue(next(ClipPortionActivity.class).isFinishing());
    }

    /** A social account with neither nickname nor phone: the settings open and the phone row binds one. */
    @Test
    public void accountWithoutNameOrPhone() {
        User user = WehealDataCenter.getInstance().getCurrentUser();
        // A blank name and no phone stand for an account that signed in through WeChat or Weibo.
        user.setUser_name("");
        user.setUser_tel(null);
        PersonalSettingActivity setting = Robolectric.setupActivity(PersonalSettingActivity.class);
        assertEquals("", text(setting, R.id.activity_personal_setting_name_tv));
        setting.findViewById(R.id.activity_personal_setting_mobile_rl).performClick();
        // With no phone, the mobile row opens the register screen with TYPE_KEY 3, meaning bind.
        assertEquals(3, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getIntExtra("TYPE_KEY", 0));
    }

    @Test
    public void changeAndBindPhone() {
        mSetting.findViewById(R.id.activity_personal_setting_mobile_rl).performClick();
        // With a phone set, the mobile row uses TYPE_KEY 4, meaning change.
        assertEquals(4, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getIntExtra("TYPE_KEY", 0));
        RegisterActivity change = next(RegisterActivity.class);
        fillCode(change, "13900000031");
        assertEquals(str(R.string.activity_register_bind_mobile_success_toast), clickForToast(change, R.id.activity_register_next_btn));
        assertTrue(change.isFinishing());
        mController.pause().resume();
        // The settings screen masks the middle of the number: 13900000031 shows as 139****0031.
        assertEquals("139****0031", text(mSetting, R.id.activity_personal_setting_mobile_tv));
        // The account moved to the new number, so the server no longer has a user under the old
        // one.
        assertNull(StubServer.shared().userJson(SEED_PHONE));

        // type 3, as the settings open it for an account without a phone
        RegisterActivity bind = Robolectric.buildActivity(RegisterActivity.class,
                new Intent().putExtra("TYPE_KEY", 3)).setup().get();
        fillCode(bind, "13900000032");
        assertEquals(str(R.string.activity_register_bind_mobile_success_toast), clickForToast(bind, R.id.activity_register_next_btn));
        // Binding updates both the current user and the server's record for the new number.
        assertEquals("13900000032", WehealDataCenter.getInstance().getCurrentUser().getUser_tel());
        assertNotNull(StubServer.shared().userJson("13900000032"));
    }

    @Test
    public void logOut() {
        mSetting.findViewById(R.id.activity_personal_setting_exit_btn).performClick();
        // Logging out closes the screen, clears the current user and leaves UserHelper reporting
        // no valid login.
        assertTrue(mSetting.isFinishing());
        assertNull(WehealDataCenter.getInstance().getCurrentUser());
        assertFalse(UserHelper.getInstance().isLoginCorrect());
    }
}
