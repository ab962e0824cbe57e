/*
 * Collects a phone number and an SMS code and sends them through RegisterProcessor, whose
 * callbacks this screen implements, for the flow chosen by the intent's type. Asking for a code
 * goes getCode, then checkTel, then onCheckMobileSuccess, then the processor's getCode, and ends
 * in onSendGetCodeSuccess or onSendGetCodeError. The next button goes goNext, then checkCode,
 * socialReg or bindMobile, then the matching success or error callback. Each request shows the
 * progress dialog first. Each error callback and each final success callback dismisses it;
 * onCheckMobileSuccess keeps it open while it chains to the code request.
 */
package cn.lanvorio.androidapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.data.Error;
import cn.lanvorio.androidapp.data.WehealDataCenter;
import cn.lanvorio.androidapp.data.model.User;
import cn.lanvorio.androidapp.helper.ReflectHelper;
import cn.lanvorio.androidapp.helper.TextHelper;
import cn.lanvorio.androidapp.helper.ToastHelper;
import cn.lanvorio.androidapp.helper.UserHelper;
import cn.lanvorio.androidapp.processor.activity.RegisterProcessor;
import cn.lanvorio.androidapp.social.SocialType;
import cn.lanvorio.androidapp.widget.CodeTimerImageButton;

/**
 * 手机号 + 短信验证码页面
 * mType (TYPE_KEY) says what the code is for: 1 register and 2 forgotten password go on to
 * PasswordSettingActivity, 10/11 bind a phone to a WeChat/Weibo account, 3 binds a phone to the
 * logged-in user and 4 changes it.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener,
        RegisterProcessor.IRegisterCallback {
    private static final String TAG = RegisterActivity.class.getSimpleName();

    /**
     * Intent extra keys; the access token and open id are read for every type but are used only by
     * socialReg.
     */
    public static final String TYPE_KEY = "TYPE_KEY";
    public static final String THIRD_ACCESS_TOKEN_KEY = "THIRD_ACCESS_TOKEN_KEY";
    public static final String THIRD_OPEN_ID_KEY = "THIRD_OPEN_ID_KEY";

    /**
     * Values for TYPE_KEY; a missing extra leaves mType at 0, which gets the bind-mobile title and
     * the submit label.
     */
    public static final int TYPE_REGISTER = 1;
    public static final int TYPE_FORGET_PWD = 2;
    public static final int TYPE_BIND_MOBILE = 3;
    public static final int TYPE_CHANGE_MOBILE = 4;
    public static final int TYPE_WECHAT_BIND_MOBILE = 10;
    public static final int TYPE_WEIBO_BIND_MOBILE = 11;

    // 再次获取验证码前的等待秒数
    private static final int CODE_WAIT_TIME = 60;

    /**
     * Created in onCreate with this screen as its callback, and released in onDestroy.
     */
    private RegisterProcessor mRegisterProcessor;
    private EditText mMobileEt;
    private EditText mCodeEt;
    private CodeTimerImageButton mCodeBtn;
    private Button mNextBtn;

    private int mType;
    private String mAccessToken;
    private String mOpenId;
    /**
     * Number and code as goNext submitted them; the success callbacks use these rather than
     * reading the fields again.
     */
    private String mMobile;
    private String mCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before initActivity, which gives the processor this screen as context and calls
        // its init.
        mRegisterProcessor = new RegisterProcessor(this);
        Intent intent = getIntent();
        if (intent != null) {
            // 0 when the extra is absent; the token and open id stay null in that case.
            mType = intent.getIntExtra(TYPE_KEY, 0);
            mAccessToken = intent.getStringExtra(THIRD_ACCESS_TOKEN_KEY);
            mOpenId = intent.getStringExtra(THIRD_OPEN_ID_KEY);
        }
        // Register is the default title, so only type 1 keeps it; for example types 3, 10 and 11
        // all fall to the last branch and get the bind title.
        int titleId = R.string.title_activity_register;
        if (mType == TYPE_FORGET_PWD) {
            titleId = R.string.title_activity_register_forget_pwd;
        } else if (mType == TYPE_CHANGE_MOBILE) {
            titleId = R.string.title_activity_register_change_mobile;
        } else if (mType != TYPE_REGISTER) {
            titleId = R.string.title_activity_register_bind_mobile;
        }
        // Must run before initView, because setContentView inside it inflates the views that
        // initView looks up.
        initActivity(mRegisterProcessor, titleId, true, R.layout.activity_register);
        initView();
    }

    private void initView() {
        mMobileEt = (EditText) findViewById(R.id.activity_register_mobile_et);
        mCodeEt = (EditText) findViewById(R.id.activity_register_code_et);
        mCodeBtn = (CodeTimerImageButton) findViewById(R.id.activity_register_code_btn);
        mCodeBtn.setOnClickListener(this);
        mNextBtn = (Button) findViewById(R.id.activity_register_next_btn);
        mNextBtn.setOnClickListener(this);
        // Only register and forgotten password have a next screen; the others finish here.
        if (mType != TYPE_REGISTER && mType != TYPE_FORGET_PWD) {
            mNextBtn.setText(R.string.activity_register_submit);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_register_code_btn:
                getCode();
                break;
            case R.id.activity_register_next_btn:
                goNext();
                break;
        }
    }

    /**
     * A social account takes a new or a registered number, so its code is asked for at once.
     * Every other type checks the number first (see onCheckMobileSuccess).
     */
    private void getCode() {
        // Checked before the dialog is shown, so an empty field never leaves a dialog waiting on a
        // request that was never sent.
        if (TextHelper.isEmpty(mMobileEt)) {
            ToastHelper.toast(this, R.string.activity_register_mobile_error_toast);
            return;
        }
        showProgressDialog();
        // Trimmed, so spaces around the number are not sent to the server.
        String mobile = mMobileEt.getText().toString().trim();
        if (mType == TYPE_WECHAT_BIND_MOBILE || mType == TYPE_WEIBO_BIND_MOBILE) {
            mRegisterProcessor.getCode(mType, mobile);
        } else {
            mRegisterProcessor.checkTel(mobile);
        }
    }

    private void goNext() {
        if (TextHelper.isEmpty(mMobileEt)) {
            ToastHelper.toast(this, R.string.activity_register_mobile_error_toast);
        } else if (TextHelper.isEmpty(mCodeEt)) {
            ToastHelper.toast(this, R.string.activity_register_code_error_toast);
        } else {
            mMobile = mMobileEt.getText().toString().trim();
            mCode = mCodeEt.getText().toString().trim();
            showProgressDialog();
            // These two types only have the code checked here; onCheckCodeSuccess carries the
            // number and code on to the password screen.
            if (mType == TYPE_REGISTER || mType == TYPE_FORGET_PWD) {
                mRegisterProcessor.checkCode(mMobile, mCode, mType);
            } else if (mType == TYPE_WECHAT_BIND_MOBILE) {
                mRegisterProcessor.socialReg(SocialType.WECHAT, mAccessToken, mOpenId, mMobile, mCode);
            } else if (mType == TYPE_WEIBO_BIND_MOBILE) {
                mRegisterProcessor.socialReg(SocialType.WEIBO, mAccessToken, mOpenId, mMobile, mCode);
            } else if (mType == TYPE_BIND_MOBILE || mType == TYPE_CHANGE_MOBILE) {
                // Changing the number also sends the one it replaces.
                String originMobile = null;
                if (mType == TYPE_CHANGE_MOBILE) {
                    // The change type expects a logged-in user, because the number it replaces
                    // comes from the current user.
                    originMobile = WehealDataCenter.getInstance().getCurrentUser().getUser_tel();
                }
                mRegisterProcessor.bindMobile(originMobile, mMobile, mCode);
            }
        }
    }

    @Override
    public void onSendGetCodeSuccess() {
        dismissProgressDialog();
        // The wait before another code can be asked for starts only once the server has accepted
        // sending one.
        mCodeBtn.startTimer(CODE_WAIT_TIME);
        ToastHelper.toast(this, R.string.activity_register_send_code_success_toast);
    }

    @Override
    public void onSendGetCodeError(String message) {
        dismissProgressDialog();
        ToastHelper.toast(this, message);
    }

    @Override
    public void onCheckCodeSuccess() {
        dismissProgressDialog();
        // The password screen gets the type, number and code, so it can finish either registering
        // or resetting the password.
        Intent intent = new Intent(this, PasswordSettingActivity.class);
        intent.putExtra("TYPE_KEY", mType);
        intent.putExtra(PasswordSettingActivity.MOBILE_KEY, mMobile);
        intent.putExtra(PasswordSettingActivity.CODE_KEY, mCode);
        startActivity(intent);
        // Finished, so going back from the password screen does not return here.
        finish();
    }

    @Override
    public void onCheckCodeError(String message) {
        dismissProgressDialog();
        ToastHelper.toast(this, message);
    }

    /**
     * The social account is logged in now (UserHelper saved it), so the main screen opens, as
     * after a mobile registration.
     */
    @Override
    public void onSocialRegSuccess() {
        dismissProgressDialog();
        // The main screen's class is supplied by ReflectHelper rather than named here.
        startActivity(new Intent(this, ReflectHelper.getInstance().getMainActivityClass()));
        finish();
    }

    @Override
    public void onSocialRegError(String message) {
        dismissProgressDialog();
        ToastHelper.toast(this, message);
    }

    /**
     * The processor leaves the local user alone, so the new number is stored here.
     */
    @Override
    public void onBindMobileSuccess() {
        dismissProgressDialog();
        User user = WehealDataCenter.getInstance().getCurrentUser();
        // Changes the current user object and then saves it through UserHelper, so later screens
        // see the new number.
        user.setUser_tel(mMobile);
        UserHelper.getInstance().updateUser(user);
        ToastHelper.toast(this, R.string.activity_register_bind_mobile_success_toast);
        finish();
    }

    @Override
    public void onBindMobileError(String message) {
        dismissProgressDialog();
        ToastHelper.toast(this, message);
    }

    /**
     * A forgotten password needs a registered number; register, bind and change need a new one.
     */
    @Override
    public void onCheckMobileSuccess(boolean isRegistered) {
        // Worked cases: a forgotten password (type 2) with a registered number gives true == true,
        // so a code is requested. Registering (type 1) a number that is already registered gives
        // true == false, so a USER_EXIST toast is shown and the dialog is closed.
        if (isRegistered == (mType == TYPE_FORGET_PWD)) {
            // The number is read from the field again here, and the dialog stays open until a
            // send-code callback closes it.
            mRegisterProcessor.getCode(mType, mMobileEt.getText().toString().trim());
        } else {
            dismissProgressDialog();
            ToastHelper.toast(this, Error.getErrMsg(isRegistered ? Error.USER_EXIST : Error.USER_NOT_EXIST));
        }
    }

    @Override
    public void onCheckMobileError(String message) {
        dismissProgressDialog();
        ToastHelper.toast(this, message);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The code button's countdown is stopped and the processor released, so neither keeps
        // running after the screen is gone.
        mCodeBtn.stopTimer();
        mRegisterProcessor.onDestroy();
    }
}
