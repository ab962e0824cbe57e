/*
 * Shows the signed-in user's profile and lets them change it: avatar, nickname, password, phone
 * number, and WeChat and Weibo links. onCreate builds the processor and finds the views, and
 * onResume calls refreshUserInfo so the labels are reread from the data center each time the
 * screen comes back. A row click either opens another screen, starts a gallery pick or camera
 * capture that onActivityResult hands to ClipPortionActivity, or starts a social bind or unbind.
 * The processor answers through the four bind/unbind callbacks, which close the progress dialog
 * and refresh the labels. Weibo tokens and WeChat codes arrive through the overridden
 * eventGetWeiboToken and eventGetWeChatCode hooks, which pass them to the processor to bind.
 */
package cn.lanvorio.androidapp.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanvorio.androidapp.AppInfo;
import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.data.WehealDataCenter;
import cn.lanvorio.androidapp.data.model.User;
import cn.lanvorio.androidapp.helper.ReflectHelper;
import cn.lanvorio.androidapp.helper.SharedPreferencesHelper;
import cn.lanvorio.androidapp.helper.TextHelper;
import cn.lanvorio.androidapp.helper.ToastHelper;
import cn.lanvorio.androidapp.helper.UserHelper;
import cn.lanvorio.androidapp.helper.WeLog;
import cn.lanvorio.androidapp.processor.activity.PersonalSettingProcessor;
import cn.lanvorio.androidapp.social.SocialAuthActivity;
import cn.lanvorio.androidapp.social.SocialType;
import cn.lanvorio.androidapp.social.WeiboManager;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * 个人设置页面
 *
 */
public class PersonalSettingActivity extends SocialAuthActivity implements View.OnClickListener,
        PersonalSettingProcessor.IPersonalSettingCallback {
    private static final String TAG = PersonalSettingActivity.class.getSimpleName();
    /**
     * The two request codes must differ because onActivityResult tells a gallery result from a
     * camera result only by this value.
     */
    private static final int CODE_GALLERY_REQUEST = 0x01;
    private static final int CODE_CAMERA_REQUEST = 0x02;
    // 头像 Layout
    private RelativeLayout mPortionRl;
    // 头像图片
    private ImageView mPortionIv;
    // 昵称 Layout
    private RelativeLayout mNameRl;
    // 昵称 文字
    private TextView mNameTv;
    // 重置密码 Layout
    private RelativeLayout mPwdRl;
    // 重置密码或设置密码 文字
    private TextView mPwdTv;
    // 手机号码 Layout
    private RelativeLayout mMobileRl;
    // 手机号码 文字
    private TextView mMobileTv;
    // 微信绑定 Layout
    private RelativeLayout mWeiXinRl;
    // 微信绑定 文字
    private TextView mWeiXinTv;
    // 微博绑定 Layout
    private RelativeLayout mWeiboRl;
    // 微博绑定 文字
    private TextView mWeiboTv;
    // 退出登录 按钮
    private Button mExitBtn;
    // 个人设置业务
    private PersonalSettingProcessor mPersonalSettingProcessor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The processor is built before initActivity because it is passed in there, and it gets
        // this activity as its callback, so its results come back through the
        // IPersonalSettingCallback methods below.
        mPersonalSettingProcessor = new PersonalSettingProcessor(this);
        initActivity(mPersonalSettingProcessor, R.string.title_activity_personal_setting, true,
                R.layout.activity_personal_setting);
        // Views are looked up only after initActivity has been given the layout id.
        initView();
    }

    /**
     * 初始化View
     */
    private void initView() {
        // Every clickable row shares this activity as its listener, and onClick tells them apart
        // by view id.
        mPortionRl = (RelativeLayout) findViewById(R.id.activity_personal_setting_portion_rl);// 头像
        mPortionRl.setOnClickListener(this);

        mNameRl = (RelativeLayout) findViewById(R.id.activity_personal_setting_name_rl);// 昵称
        mNameRl.setOnClickListener(this);

        mPwdRl = (RelativeLayout) findViewById(R.id.activity_personal_setting_pwd_rl);// 重置密码/设置密码
        mPwdRl.setOnClickListener(this);

        // These text views are only looked up here and are not clickable; refreshUserInfo fills
        // them in.
        mPwdTv = (TextView) findViewById(R.id.activity_personal_setting_pwd_tv);
        mPortionIv = (ImageView) findViewById(R.id.activity_personal_setting_portion_iv);
        mNameTv = (TextView) findViewById(R.id.activity_personal_setting_name_tv);
        mMobileTv = (TextView) findViewById(R.id.activity_personal_setting_mobile_tv);

        mExitBtn = (Button) findViewById(R.id.activity_personal_setting_exit_btn);// 退出登录
        mExitBtn.setOnClickListener(this);

        mMobileRl = (RelativeLayout) findViewById(R.id.activity_personal_setting_mobile_rl);// 手机号码
        mMobileRl.setOnClickListener(this);

        mWeiXinRl = (RelativeLayout) findViewById(R.id.activity_personal_setting_weixin_rl);// 微信
        mWeiXinRl.setOnClickListener(this);

        mWeiXinTv = (TextView) findViewById(R.id.activity_personal_setting_weixin_tv);

        mWeiboRl = (RelativeLayout) findViewById(R.id.activity_personal_setting_weibo_rl);// 微博
        mWeiboRl.setOnClickListener(this);

        mWeiboTv = (TextView) findViewById(R.id.activity_personal_setting_weibo_tv);
        // AppFrame 下隐藏绑定微信微博的布局
        if (AppInfo.isFrame()) {
            mWeiboRl.setVisibility(View.GONE);
            mWeiXinRl.setVisibility(View.GONE);

            // The dividers next to the hidden rows are hidden too, so no separator lines are left
            // over.
            findViewById(R.id.activity_personal_setting_weixin_divider).setVisibility(View.GONE);
            findViewById(R.id.activity_personal_setting_mobile_divider).setVisibility(View.GONE);
        }
    }

    /**
     * 刷新用户信息
     */
    private void refreshUserInfo() {
        // Nothing is filled in unless the login check passes, so a logged-out screen keeps the
        // layout's default texts.
        if (UserHelper.getInstance().isLoginCorrect()) {
            User user = WehealDataCenter.getInstance().getCurrentUser();
            // 昵称
            if (!TextHelper.isEmpty(user.getUser_name())) {
                // A nickname takes priority, and the masked phone number is only a fallback for
                // the name row.
                mNameTv.setText(user.getUser_name());
            } else if (!TextHelper.isEmpty(user.getUser_tel())) {
                String mobile = user.getUser_tel();
                // With no nickname, the masked phone number is shown instead: first 3 characters,
                // "****", then everything from index 7 on. For example, "13812345678" becomes
                // "138****5678". The string needs at least 7 characters for the substring to work.
                // A social account with neither nickname nor phone leaves the name blank.
                String result = mobile.substring(0, 3) + "****" + mobile.substring(7, mobile.length());
                mNameTv.setText(result);
            }

            // 手机号码
            if (!TextHelper.isEmpty(user.getUser_tel())) {
                // The phone row uses the same masking, so "13812345678" shows as "138****5678";
                // with no phone the row keeps its previous text.
                String mobile = user.getUser_tel();
                String result = mobile.substring(0, 3) + "****" + mobile.substring(7, mobile.length());
                mMobileTv.setText(result);
            }

            // 微信绑定
            if (user.isUser_unionid()) {
                mWeiXinTv.setText(R.string.activity_personal_setting_already_bind);
            } else {
                mWeiXinTv.setText(R.string.activity_personal_setting_not_bind);
            }
            // 微博绑定
            if (user.isWeibo_uid()) {
                mWeiboTv.setText(R.string.activity_personal_setting_already_bind);
            } else {
                mWeiboTv.setText(R.string.activity_personal_setting_not_bind);
            }
            // 重置密码/设置密码
            if (user.getUser_password() == false) {
                mPwdTv.setText(R.string.activity_personal_setting_not_set);
            } else {
                mPwdTv.setText(R.string.activity_personal_setting_modify);
            }
            // 头像
            if (!TextHelper.isEmpty(user.getUser_head())) {
                ImageLoader.getInstance().displayImage(user.getUser_head(), mPortionIv);
            } else {
                ImageLoader.getInstance().displayImage("drawable://" + R.drawable.common_default_portion, mPortionIv);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here, not only in onCreate, shows changes made on the nickname, password and
        // phone screens once the user returns.
        refreshUserInfo();
    }

    /**
     * 选项按钮事件响应
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                WeLog.d(TAG, "home");
                // Home first opens the main screen through back(), and then the event still goes
                // to the superclass.
                back();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // 监听
    @Override
    public void onClick(View v) {
        // The current user is read once per click and shared by all branches below.
        User user = WehealDataCenter.getInstance().getCurrentUser();
        int id = v.getId();
        if (id == R.id.activity_personal_setting_portion_rl) {// 头像
            // The avatar can be changed only when the app runs as Android and the user is logged
            // in.
            if (AppInfo.isAndroid()) {
                // 登录状态才能操作
                if (UserHelper.getInstance().isLoginCorrect()) {
                    new AlertDialog.Builder(PersonalSettingActivity.this)
                            .setItems(
                                    getResources().getStringArray(
                                            R.array.activity_personal_setting_portion_item),
                                    new DialogInterface.OnClickListener() {
                                        @SuppressWarnings("deprecation")
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // "which" is the item's position in the portion_item
                                            // array: 0 opens the gallery and 1 opens the camera,
                                            // so the array order must match these cases.
                                            switch (which) {
                                                case 0:
                                                    Intent intent = new Intent(Intent.ACTION_PICK,
                                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                    startActivityForResult(intent, CODE_GALLERY_REQUEST);
                                                    break;
                                                case 1:
                                                    Intent cameraIntent = new Intent(
                                                            MediaStore.ACTION_IMAGE_CAPTURE);
                                                    // The camera is told to write portion.png in the
                                                    // storage root only when external storage is
                                                    // mounted; onActivityResult builds the same path to
                                                    // read it back.
                                                    if (Environment.getExternalStorageState().equals(
                                                            Environment.MEDIA_MOUNTED)) {
                                                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                                                Uri.fromFile(new File(Environment
                                                                        .getExternalStorageDirectory(),
                                                                        "portion.png")));
                                                    }
                                                    startActivityForResult(cameraIntent, CODE_CAMERA_REQUEST);
                                                    break;
                                            }
                                        }
                                    }).show();
                }
            }
        } else if (id == R.id.activity_personal_setting_exit_btn) {// 退出
            // Logout clears the in-memory user, then the stored "USER_LOGIN" entry under
            // "LANVORIO", then the Weibo session, and only then closes the screen.
            WehealDataCenter.getInstance().setCurrentUser(null);
            new SharedPreferencesHelper(PersonalSettingActivity.this, "LANVORIO").remove("USER_LOGIN");
            WeiboManager.logout(PersonalSettingActivity.this);

            // finish() runs last, after every stored trace of the login has been cleared.
            finish();
        } else if (id == R.id.activity_personal_setting_name_rl) {// 昵称
            startActivity(new Intent(PersonalSettingActivity.this, UserNameModifyActivity.class));
        } else if (id == R.id.activity_personal_setting_pwd_rl) {// 重置密码/设置密码
            if (UserHelper.getInstance().isLoginCorrect()) {
                // A set password leads to the reset screen. Otherwise, setting a password needs a
                // phone number, so users without one are sent to bind a phone first.
                if (user.getUser_password() == true) {// 重置密码
                    startActivity(new Intent(PersonalSettingActivity.this, ResetPasswordActivity.class));
                } else {
                    if (!TextHelper.isEmpty(user.getUser_tel())) {
                        Intent intent = new Intent(PersonalSettingActivity.this, PasswordSettingActivity.class);
                        // TYPE_KEY tells the opened screen which mode to run in.
                        intent.putExtra("TYPE_KEY", PasswordSettingActivity.TYPE_SET_PASSWORD_PROPERTY);
                        startActivity(intent);
                    } else {// 没有手机号码，绑定手机
                        Intent intent = new Intent(PersonalSettingActivity.this, RegisterActivity.class);
                        intent.putExtra("TYPE_KEY", RegisterActivity.TYPE_BIND_MOBILE);
                        startActivity(intent);
                    }
                }
            }
        } else if (id == R.id.activity_personal_setting_mobile_rl) {// 手机号码
            if (UserHelper.getInstance().isLoginCorrect()) {
                // Both cases open RegisterActivity, and only the TYPE_KEY value differs: bind when
                // there is no number, change when there is one.
                if (TextHelper.isEmpty(user.getUser_tel())) {// 没有手机号码，绑定手机
                    Intent intent = new Intent(PersonalSettingActivity.this, RegisterActivity.class);
                    intent.putExtra("TYPE_KEY", RegisterActivity.TYPE_BIND_MOBILE);
                    startActivity(intent);
                } else {// 修改手机号
                    Intent intent = new Intent(PersonalSettingActivity.this, RegisterActivity.class);
                    intent.putExtra("TYPE_KEY", RegisterActivity.TYPE_CHANGE_MOBILE);
                    startActivity(intent);
                }
            }
        } else if (id == R.id.activity_personal_setting_weixin_rl) {// 微信
            // An unbound account starts WeChat auth, and the code comes back through
            // eventGetWeChatCode, which binds it.
            if (user.isUser_unionid() == false) {// 检查微信是否绑定
                auth(SocialType.WECHAT);
            } else {// 解绑
                // Unbinding needs a phone number on the account, so without one a toast asks the
                // user to bind a phone first.
                if (TextHelper.isEmpty(user.getUser_tel())) {
                    ToastHelper.toast(this, R.string.activity_personal_setting_pre_bind_mobile);
                } else {
                    String message = getString(R.string.activity_personal_setting_unbind_dialog_message);
                    // The platform's title string is put into the placeholder of the shared unbind
                    // message.
                    message = String.format(message,
                            getString(R.string.activity_personal_setting_weixin_title));
                    new AlertDialog.Builder(this).setTitle(R.string.activity_personal_setting_unbind_dialog_title).setMessage(message)
                            .setPositiveButton(R.string.activity_personal_setting_unbind_dialog_positive_btn_text, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    unbindSocial(SocialType.WECHAT);
                                }
                            }).setNegativeButton(R.string.activity_personal_setting_unbind_dialog_negative_btn_text, null).show();
                }
            }
        } else if (id == R.id.activity_personal_setting_weibo_rl) {// 微博
            // Weibo works like WeChat, except that the auth result arrives as a token through
            // eventGetWeiboToken.
            if (user.isWeibo_uid() == false) {// 检查微博是否绑定
                auth(SocialType.WEIBO);
            } else {
                // 解绑
                if (TextHelper.isEmpty(user.getUser_tel())) {
                    ToastHelper.toast(this, R.string.activity_personal_setting_pre_bind_mobile);
                } else {
                    String message = getString(R.string.activity_personal_setting_unbind_dialog_message);
                    message = String.format(message,
                            getString(R.string.activity_personal_setting_weibo_title));
                    new AlertDialog.Builder(this).setTitle(R.string.activity_personal_setting_unbind_dialog_title).setMessage(message)
                            .setPositiveButton(R.string.activity_personal_setting_unbind_dialog_positive_btn_text, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    unbindSocial(SocialType.WEIBO);
                                }
                            }).setNegativeButton(R.string.activity_personal_setting_unbind_dialog_negative_btn_text, null).show();
                }
            }
        }
    }

    /**
     * 第三方解绑
     */
    private void unbindSocial(SocialType type) {
        // The progress dialog stays up until onUnbindSocialSuccess or onUnbindSocialError closes
        // it.
        showProgressDialog();
        mPersonalSettingProcessor.unbindSocial(type);
    }

    /**
     * 返回图片的绝对路径
     *
     * @param uri 图片的Uri
     */
    private String getPath(Uri uri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        // managedQuery ties the cursor to this activity's lifecycle. The path comes from the DATA
        // column of the first row.
        // Without a cursor, a row or the DATA column there is no path: null, which the clip screen
        // closes on.
        Cursor cursor = managedQuery(uri, proj, null, null, null);
        int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        if (column_index < 0 || !cursor.moveToFirst()) {
            return null;
        }
        // The path is logged only after the checks above, so a null path never reaches the log
        // call.
        String path = cursor.getString(column_index);
        WeLog.d(TAG, path);
        return path;
    }

    /**
     * 跳转到主页面
     */
    private void back() {
        // The main screen's class comes from ReflectHelper, and this method does not finish the
        // current activity itself.
        Intent intent = new Intent(PersonalSettingActivity.this, ReflectHelper.getInstance().getMainActivityClass());
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled or failed picks are ignored, but super.onActivityResult runs in every case.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CODE_GALLERY_REQUEST:
                    if (data != null) {
                        Intent intent = new Intent(this, ClipPortionActivity.class);
                        // getPath can return null, and a null path is passed on as it is.
                        intent.putExtra("PATH", getPath(data.getData()));
                        startActivity(intent);
                    }
                    break;
                case CODE_CAMERA_REQUEST:
                    // The camera result intent is not read, because the photo was written to
                    // portion.png, whose path is built again here.
                    Intent intent = new Intent(this, ClipPortionActivity.class);
                    intent.putExtra("PATH",
                            Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                                    + "portion.png");
                    startActivity(intent);
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 捕获手机返回事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back first opens the main screen, and then the key event still goes to the
                // superclass for its default handling.
                back();
                break;

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onUnbindSocialSuccess(SocialType type) {
        // Every callback closes the progress dialog before anything else, so the dialog opened for
        // a bind or unbind request always gets closed.
        dismissProgressDialog();
        ToastHelper.toast(this, R.string.activity_personal_setting_unbind_success);
        // refreshUserInfo rereads the current user from the data center, so the labels change only
        // as far as that user object has changed.
        refreshUserInfo();
    }

    @Override
    public void onUnbindSocialError(String errMsg) {
        dismissProgressDialog();
        // The processor's error text is shown unchanged.
        ToastHelper.toast(this, errMsg);
    }

    @Override
    public void onBindSocialSuccess(SocialType type) {
        dismissProgressDialog();
        ToastHelper.toast(this, R.string.activity_personal_setting_bind_success_toast);
        refreshUserInfo();
    }

    @Override
    public void onBindSocialError(String errMsg) {
        dismissProgressDialog();
        ToastHelper.toast(this, errMsg);
    }

    /**
     * 获取到微博Token
     */
    @Override
    protected void eventGetWeiboToken(String accessToken) {
        // The Weibo token is sent to the processor for binding, and the result arrives in
        // onBindSocialSuccess or onBindSocialError.
        showProgressDialog();
        mPersonalSettingProcessor.bindSocial(SocialType.WEIBO, accessToken);
    }

    /**
     * 获取到微信Code
     */
    @Override
    protected void eventGetWeChatCode(String code) {
        // The WeChat code is logged for debugging and then sent for binding in the same way as the
        // Weibo token.
        WeLog.d(TAG, "code = " + code);
        showProgressDialog();
        mPersonalSettingProcessor.bindSocial(SocialType.WECHAT, code);
    }
}
