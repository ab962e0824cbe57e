package cn.lanvorio.androidapp.activity;

import android.app.ProgressDialog;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.processor.BaseProcessor;

/**
 * Base of the app's screens: layout, action bar title and up button, the screen's processor,
 * and a progress dialog.
 */
public class BaseActivity extends AppCompatActivity {

    private ProgressDialog mProgressDialog;

    /**
     * @param processor the screen's processor, given its context and initialized; may be null
     * @param titleId   string id of the title, or -1 to keep the action bar's own
     * @param homeUp    whether the up button shows
     * @param layoutId  the screen's layout
     */
    protected void initActivity(BaseProcessor processor, int titleId, boolean homeUp, int layoutId) {
        initActivity(processor, titleId == -1 ? null : getString(titleId), homeUp, layoutId);
    }

    protected void initActivity(int titleId, boolean homeUp, int layoutId) {
        initActivity(null, titleId, homeUp, layoutId);
    }

    protected void initActivity(String title, boolean homeUp, int layoutId) {
        initActivity(null, title, homeUp, layoutId);
    }

    protected void initActivity(BaseProcessor processor, String title, boolean homeUp, int layoutId) {
        setContentView(layoutId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (title != null) {
                actionBar.setTitle(title);
            }
            actionBar.setDisplayHomeAsUpEnabled(homeUp);
        }
        if (processor != null) {
            processor.setContext(this);
            processor.init();
        }
    }

    public void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(this, "", getString(R.string.common_loading_message), true, false);
        } else {
            mProgressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
