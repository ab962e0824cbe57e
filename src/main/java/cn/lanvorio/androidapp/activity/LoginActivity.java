/*
 * Signs a user in by phone number and password, or through a WECHAT or WEIBO social account, with
 * a LoginProcessor making the requests and calling back into this activity. Phone numbers from
 * earlier successful logins are kept as a JSON list in shared preferences and offered as
 * autocomplete suggestions in the name field. Social login starts with auth() from
 * SocialAuthActivity, whose eventGetWeChatCode and eventGetWeiboToken hooks forward the code or
 * token to the processor. If the processor reports that the account needs a phone number,
 * RegisterActivity is opened in a bind mode. RegisterActivity also serves registration and
 * password reset, chosen by the TYPE_KEY extra.
 */
package cn.lanvorio.androidapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanvorio.androidapp.AppInfo;
import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.data.model.User;
import cn.lanvorio.androidapp.helper.SharedPreferencesHelper;
import cn.lanvorio.androidapp.helper.TextHelper;
import cn.lanvorio.androidapp.helper.ToastHelper;
import cn.lanvorio.androidapp.helper.WeLog;
import cn.lanvorio.androidapp.processor.activity.LoginProcessor;
import cn.lanvorio.androidapp.social.SocialAuthActivity;
import cn.lanvorio.androidapp.social.SocialType;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends SocialAuthActivity implements View.OnClickListener,
        LoginProcessor.ILoginCallback{
    private static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Read from the starting intent in onCreate into mType, which falls back to TYPE_DEFAULT when
     * the extra is absent.
     */
    public static final String TYPE_KEY = "TYPE_KEY";
    public static final int TYPE_DEFAULT = 0;
    private AutoCompleteTextView mNameEt;
    private EditText mPwdEt;
    private Button mLoginBtn;
    private TextView mForgetPwdTv;


    private int mType = TYPE_DEFAULT;
    private SharedPreferencesHelper mSharedPreferencesHelper;

    /**
     * One Gson instance both parses and writes the stored phone list.
     */
    private Gson mGson = new Gson();
    private LoginProcessor mLoginProcessor;

    private ImageButton mSinaLoginBtn;
    private ImageButton mWXLoginBtn;
    private LinearLayout mThirdLoginPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLoginProcessor = new LoginProcessor(this);
        super.initActivity(mLoginProcessor, -1, true ,R.layout.activity_login);
        if (getIntent() != null) {
            mType = getIntent().getIntExtra(TYPE_KEY, TYPE_DEFAULT);
        }
        // initView must come before initData because initData attaches the suggestion adapter to
        // mNameEt.
        initView();
        initData();
    }

    /**
     * "USER_LOGINED" in the "LANVORIO" preferences holds a JSON array of phone numbers that have
     * logged in before. It feeds the name field's autocomplete drop-down. Nothing is attached when
     * the value is empty.
     */
    private void initData(){
        mSharedPreferencesHelper = new SharedPreferencesHelper(this,
                "LANVORIO");
        String logined = mSharedPreferencesHelper
                .getString("USER_LOGINED");
        if(!TextHelper.isEmpty(logined)) {
            // A stored value such as ["111","222"] becomes two drop-down suggestions.
            List<String> tel = mGson.fromJson(logined, new TypeToken<List<String>>() {
            }.getType());
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_dropdown_item_1line, tel);
            mNameEt.setAdapter(adapter);
        }
    }

    private void initView(){
        mNameEt = (AutoCompleteTextView)findViewById(R.id.activity_login_name_et);
        mPwdEt = (EditText) findViewById(R.id.activity_login_pwd_et);
        mLoginBtn = (Button) findViewById(R.id.activity_login_go_btn);
        mLoginBtn.setOnClickListener(this);
        mForgetPwdTv = (TextView) findViewById(R.id.activity_login_forget_pwd_tv);
        mForgetPwdTv.setOnClickListener(this);
        mNameEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Next action moves focus to the password field; any other action returns
                // false and keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mPwdEt.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });
        mPwdEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the password field submits exactly like the login button.
                if (actionId != EditorInfo.IME_ACTION_DONE) {
                    return false;
                }
                goLogin();
                return true;
            }
        });
        mThirdLoginPanel = (LinearLayout)findViewById(R.id.activity_login_third_login_panel);
        // When isFrame() is true the social panel is hidden and its buttons never get listeners,
        // so onClick only sees their ids otherwise.
        if(AppInfo.isFrame()){
            mThirdLoginPanel.setVisibility(LinearLayout.GONE);
        }else {
            mSinaLoginBtn = (ImageButton) findViewById(R.id.activity_login_weibo_login_btn);
            mSinaLoginBtn.setOnClickListener(this);
            mWXLoginBtn = (ImageButton) findViewById(R.id.activity_login_weixin_login_btn);
            mWXLoginBtn.setOnClickListener(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Registration opens RegisterActivity in TYPE_REGISTER mode; the forgot-password link in
        // onClick uses the same activity with TYPE_FORGET_PWD.
        if (id == R.id.menu_activity_login_register){
            Intent intent = new Intent(this, RegisterActivity.class);
            intent.putExtra("TYPE_KEY", RegisterActivity.TYPE_REGISTER);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.activity_login_go_btn:
                goLogin();
                break;
            case R.id.activity_login_forget_pwd_tv:
                Intent intent = new Intent(this, RegisterActivity.class);
                intent.putExtra("TYPE_KEY", RegisterActivity.TYPE_FORGET_PWD);
                startActivity(intent);
                break;
            case R.id.activity_login_weibo_login_btn:
                auth(SocialType.WEIBO);
                break;
            case R.id.activity_login_weixin_login_btn:
                auth(SocialType.WECHAT);
                break;
        }
    }

    private void goLogin(){
        // The name is checked first, so when both fields are empty only the username toast
        // appears.
        if(TextHelper.isEmpty(mNameEt)){
            ToastHelper.toast(this,R.string.activity_login_username_error_toast);
        }
        else if(TextHelper.isEmpty(mPwdEt)){
            ToastHelper.toast(this,R.string.activity_login_pwd_error_toast);
        }
        else{
            // This dialog is dismissed by onLoginSuccess, onLoginError or onNeedBindMobile.
            showProgressDialog();
            mLoginProcessor.mobileLogin(mNameEt.getText().toString(),
                    mPwdEt.getText().toString());
        }
    }

    @Override
    public void onLoginSuccess(User user) {
        dismissProgressDialog();
        // Users with no phone number leave the stored list unchanged.
        if(!TextHelper.isEmpty(user.getUser_tel())) {
            String logined = mSharedPreferencesHelper.getString("USER_LOGINED");
            // The list starts empty when nothing is stored, and a number is appended only if it is
            // absent. For example, stored ["111"] and a login as "222" gives ["111","222"], while
            // logging in as "111" again writes back the same list.
            List<String> telList = new ArrayList<>();
            if (!TextHelper.isEmpty(logined)) {
                telList = mGson.fromJson(logined, new TypeToken<List<String>>() {
                }.getType());
            }
            if (!telList.contains(user.getUser_tel())) {
                telList.add(user.getUser_tel());
            }
            mSharedPreferencesHelper.putString("USER_LOGINED",
                    mGson.toJson(telList));
        }
        // The screen closes on success without setting a result.
        finish();
    }

    @Override
    public void onLoginError(String errMsg) {
        this.dismissProgressDialog();
        ToastHelper.toast(this, errMsg);
    }

    @Override
    protected void eventGetWeChatCode(String code) {
        // Only the arrival is logged, never the code itself.
        WeLog.d(TAG, "wechat code received");
        showProgressDialog();
        // WECHAT passes an authorization code while WEIBO passes an access token; both go through
        // the same socialLogin parameter.
        mLoginProcessor.socialLogin(SocialType.WECHAT, code);

    }

    @Override
    protected void eventGetWeiboToken(String accessToken) {
        showProgressDialog();
        mLoginProcessor.socialLogin(SocialType.WEIBO, accessToken);
    }

    @Override
    public void onNeedBindMobile(SocialType thirdType, String accessToken, String openId) {
        dismissProgressDialog();
        Intent intent = new Intent(this, RegisterActivity.class);
        // For any SocialType other than WECHAT or WEIBO, regType stays 0.
        int regType = 0;
        if(thirdType == SocialType.WECHAT){
            regType = RegisterActivity.TYPE_WECHAT_BIND_MOBILE;
        }else if(thirdType == SocialType.WEIBO){
            regType = RegisterActivity.TYPE_WEIBO_BIND_MOBILE;
        }
        intent.putExtra("TYPE_KEY", regType);
        intent.putExtra("THIRD_ACCESS_TOKEN_KEY", accessToken);
        intent.putExtra("THIRD_OPEN_ID_KEY", openId);
        intent.putExtra("IGNORE_KEY", true);
        // This activity stays open underneath the bind screen.
        startActivity(intent);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // The processor is released after the base class teardown.
        mLoginProcessor.onDestroy();
    }
}
