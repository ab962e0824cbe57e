/*
 * Sends the old, new and confirmation passwords to ResetPasswordProcessor when submit is tapped,
 * showing the progress dialog until onResetSuccess or onResetError closes it.
 */
package cn.lanvorio.androidapp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.helper.ToastHelper;
import cn.lanvorio.androidapp.processor.activity.ResetPasswordProcessor;

/**
 * 修改密码页面
 * Old password, new one and its confirmation go to the server as they are; it answers empty or
 * differing passwords with its own error codes.
 */
public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener,
        ResetPasswordProcessor.IResetPasswordCallback {
    private static final String TAG = ResetPasswordActivity.class.getSimpleName();

    private ResetPasswordProcessor mResetPasswordProcessor;
    private EditText mOldPwdEt;
    private EditText mNewPwdEt;
    private EditText mConfirmPwdEt;
    private Button mSubmitBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before initActivity, which sets the processor's context and calls its init.
        mResetPasswordProcessor = new ResetPasswordProcessor(this);
        initActivity(mResetPasswordProcessor, R.string.title_activity_reset_password, true,
                R.layout.activity_reset_pwd);
        initView();
    }

    private void initView() {
        mOldPwdEt = (EditText) findViewById(R.id.activity_reset_pwd_old_et);
        mNewPwdEt = (EditText) findViewById(R.id.activity_reset_pwd_new_et);
        mConfirmPwdEt = (EditText) findViewById(R.id.activity_reset_pwd_confirm_et);
        mSubmitBtn = (Button) findViewById(R.id.activity_reset_pwd_submit_btn);
        mSubmitBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_reset_pwd_submit_btn:
                showProgressDialog();
                // The text is passed untrimmed and unchecked, exactly as the user typed it.
                mResetPasswordProcessor.reset(mOldPwdEt.getText().toString(),
                        mNewPwdEt.getText().toString(), mConfirmPwdEt.getText().toString());
                break;
        }
    }

    @Override
    public void onResetSuccess() {
        dismissProgressDialog();
        ToastHelper.toast(this, R.string.activity_reset_pwd_success_toast);
        // The screen closes only on success; after an error the fields keep their text so the user
        // can try again.
        finish();
    }

    @Override
    public void onResetError(String message) {
        dismissProgressDialog();
        ToastHelper.toast(this, message);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the processor once the screen is destroyed.
        mResetPasswordProcessor.onDestroy();
    }
}
