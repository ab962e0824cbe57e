/*
 * Lets the logged-in user change their user name. The field starts with the current name, and the
 * save menu item sends the trimmed text to ModifyProcessor, which answers through onModifySuccess
 * or onModifyError. On success the current user from WehealDataCenter is written to preferences
 * and the screen closes. On failure the error is shown and the screen stays open for another try.
 */
package cn.lanvorio.androidapp.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.data.WehealDataCenter;
import cn.lanvorio.androidapp.helper.SharedPreferencesHelper;
import cn.lanvorio.androidapp.helper.TextHelper;
import cn.lanvorio.androidapp.helper.ToastHelper;
import cn.lanvorio.androidapp.processor.activity.ModifyProcessor;

import com.google.gson.Gson;

public class UserNameModifyActivity extends BaseActivity implements
        ModifyProcessor.IModifyCallback {

    private ModifyProcessor mModifyProcessor;

    private EditText mNameEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mModifyProcessor = new ModifyProcessor(this);

        initActivity(R.string.title_activity_user_name_modify,
                true,
                R.layout.activity_user_name_modify);

        iniView();
    }

    private void iniView() {
        mNameEdit = (EditText) findViewById(R.id.activity_user_name_modify_et);

        String name = WehealDataCenter.getInstance().getCurrentUser().getUser_name();
        // A name that TextHelper reports as empty leaves the field blank; otherwise the cursor is
        // placed after the last character.
        if (!TextHelper.isEmpty(name)) {
            mNameEdit.setText(name);
            mNameEdit.setSelection(name.length());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_user_name_modify, menu);
        // Returning true makes the save item visible.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_activity_user_name_modify_menu_save) {
            // An empty field only shows a toast. Otherwise the progress dialog stays up until one
            // of the two callbacks dismisses it.
            if (TextHelper.isEmpty(mNameEdit)) {
                ToastHelper.toast(this, R.string.activity_user_name_modify_menu_error_toast);
            } else {
                showProgressDialog();
                mModifyProcessor.update(mNameEdit.getText().toString().trim());
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 提交成功
     */
    @Override
    public void onModifySuccess() {
        // Saves the user held by WehealDataCenter as JSON under USER_LOGIN in the LANVORIO
        // preferences, so the stored login matches the new state.
        new SharedPreferencesHelper(this, "LANVORIO")
                .putString("USER_LOGIN",
                        new Gson().toJson(WehealDataCenter
                                .getInstance().getCurrentUser()));


        dismissProgressDialog();
        ToastHelper.toast(this, R.string.activity_user_name_modify_success_toast);
        finish();
    }

    /**
     * 提交失败
     */
    @Override
    public void onModifyError(String errMsg) {

        dismissProgressDialog();
        ToastHelper.toast(this, errMsg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the processor release its own resources when the screen closes.
        mModifyProcessor.onDestroy();
    }
}
