/*
 * Takes a new password twice and, when the fields pass local checks, sends it through
 * PasswordSettingProcessor on a path chosen by the TYPE_KEY extra. The processor reports back
 * through onSetPwdSuccess or onSetPwdError, and both dismiss the progress dialog shown before the
 * request. The mobile number and code from the launching intent go to the register and
 * forgot-password paths, while the property path sends only the passwords. On success, the type
 * decides whether login opens, the stored user is updated, or the main activity opens.
 */
package cn.lanvorio.androidapp.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.data.WehealDataCenter;
import cn.lanvorio.androidapp.data.model.User;
import cn.lanvorio.androidapp.helper.ReflectHelper;
import cn.lanvorio.androidapp.helper.TextHelper;
import cn.lanvorio.androidapp.helper.ToastHelper;
import cn.lanvorio.androidapp.helper.UserHelper;
import cn.lanvorio.androidapp.processor.activity.PasswordSettingProcessor;

public class PasswordSettingActivity extends BaseActivity implements View.OnClickListener, DialogInterface.OnClickListener,
        PasswordSettingProcessor.IPasswordSettingCallback{

    private PasswordSettingProcessor mPasswordSettingProcessor;
    private Button mSubmitBtn;
    private EditText mPwdEt;
    private EditText mConfirmPwdEt;
    private String mMobile;
    /**
     * Read from TYPE_KEY with a default of 0; it picks both the request in goSetPwd and the
     * follow-up in onSetPwdSuccess.
     */
    private int mType;
    private String mCode;
    public static final int TYPE_SET_PASSWORD_PROPERTY = 20;
    private static final String TAG = PasswordSettingActivity.class.getSimpleName();
    public static final String MOBILE_KEY = "MOBILE";
    public static final String CODE_KEY = "SECCODE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before initActivity, which receives it, and released in onDestroy.
        mPasswordSettingProcessor = new PasswordSettingProcessor(this);
        initActivity(mPasswordSettingProcessor, R.string.title_activity_password_setting, true,
                R.layout.activity_pwd_setting);
        Intent intent = getIntent();
        if (intent != null) {
            // Missing extras leave mMobile and mCode null; they are passed on as they are.
            mType = intent.getIntExtra("TYPE_KEY", 0);
            mMobile = intent.getStringExtra(MOBILE_KEY);
            mCode = intent.getStringExtra(CODE_KEY);
        }
        initView();
    }

    private void initView() {
        mSubmitBtn = (Button) findViewById(R.id.activity_pwd_setting_submit_btn);
        mPwdEt = (EditText) findViewById(R.id.activity_pwd_setting_pwd_et);
        mConfirmPwdEt = (EditText) findViewById(R.id.activity_pwd_setting_confirm_pwd_et);
        mSubmitBtn.setOnClickListener(this);
        // The done key on the confirm field submits just like the button. It returns true only for
        // IME_ACTION_DONE, so other editor actions keep their default handling.
        mConfirmPwdEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    result = true;
                    goSetPwd();
                }
                return result;
            }
        });

    }

    private void goSetPwd() {
        // Only the first field is checked by isPasswordValid; the second must match it exactly.
        // Any failed check leads to the same toast. Example: "abc123" and "abc124" fail the
        // equality check.
        if (!TextHelper.isEmpty(mPwdEt) && !TextHelper.isEmpty(mConfirmPwdEt) && TextHelper.isPasswordValid(mPwdEt.getText().toString())
                &&  mPwdEt.getText().toString().equals(mConfirmPwdEt.getText().toString())) {
            showProgressDialog();
            // Type 12 takes the same path as TYPE_REGISTER.
            if (mType == RegisterActivity.TYPE_REGISTER || mType == 12) {
                mPasswordSettingProcessor.setPassword(mMobile, mPwdEt.getText().toString(), mConfirmPwdEt.getText().toString(),
                        mCode);
            } else if (mType == RegisterActivity.TYPE_FORGET_PWD) {
                // This path sends only the first password.
                mPasswordSettingProcessor.losspwd(mMobile, mPwdEt.getText().toString(), mCode);
            } else if (mType == TYPE_SET_PASSWORD_PROPERTY) {
                mPasswordSettingProcessor.setPasswordProperty(mPwdEt.getText().toString(), mConfirmPwdEt.getText().toString());
            }

        } else {
            ToastHelper.toast(this, R.string.activity_pwd_setting_error_toast);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_pwd_setting_submit_btn:
                goSetPwd();
                break;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Button values other than positive and negative are ignored.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                Intent settingIntent = new Intent(PasswordSettingActivity.this, PersonalSettingActivity.class);
                startActivity(settingIntent);
                finish();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                Intent mainIntent = new Intent(PasswordSettingActivity.this, ReflectHelper.getInstance().getMainActivityClass());
                startActivity(mainIntent);
                finish();
                break;
        }
    }

    @Override
    public void onSetPwdSuccess(User returnedUser) {
        dismissProgressDialog();
        // Login is opened without finishing this activity, unlike the other two success paths.
        if (mType == RegisterActivity.TYPE_FORGET_PWD) {
            Intent intent = new Intent(PasswordSettingActivity.this, LoginActivity.class);
            startActivity(intent);
        } else if (mType == TYPE_SET_PASSWORD_PROPERTY) {
            // The returned user is not used. The stored current user is marked as having a password
            // and saved.
            User user = WehealDataCenter.getInstance().getCurrentUser();
            user.setUser_password(true);
            UserHelper.getInstance().updateUser(user);
            ToastHelper.toast(this, R.string.activity_password_setting_set_success);
            finish();
        } else {
            Intent intent = new Intent(PasswordSettingActivity.this, ReflectHelper.getInstance().getMainActivityClass());
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onSetPwdError(String errMsg) {
        dismissProgressDialog();
        // The processor's message is shown as it is, and the user stays on the form to try again.
        ToastHelper.toast(PasswordSettingActivity.this, errMsg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the processor created in onCreate.
        mPasswordSettingProcessor.onDestroy();
    }
}
