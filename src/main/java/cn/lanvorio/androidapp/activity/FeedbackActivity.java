/*
 * Collects a feedback message and, when the send menu item is chosen, either rejects it as empty,
 * treats one of four fixed code strings as a request to launch another installed app, or hands the
 * text to a FeedbackProcessor. The processor reports back through onFeedbackSuccess or
 * onFeedbackError, and each of these dismisses the progress dialog shown before sending. The
 * processor lives from onCreate to onDestroy.
 */
package cn.lanvorio.androidapp.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import cn.lanvorio.androidapp.AppInfo;
import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.helper.TextHelper;
import cn.lanvorio.androidapp.helper.ToastHelper;
import cn.lanvorio.androidapp.processor.activity.FeedbackProcessor;

public class FeedbackActivity extends BaseActivity implements FeedbackProcessor.IFeedbackCallback {
    /**
     * Each code string must equal the whole message exactly, and each one maps to one of the
     * package names below through the branches in onOptionsItemSelected.
     */
    private static final String XIAOGAO_TEST = "*#*#5209#*#*";
    private static final String ZHENGJI_TEST = "*#*#6123#*#*";
    private static final String JIUTOU_TEST = "*#*#7893#*#*";
    private static final String BANJI_TEST = "*#*#4903#*#*";
    private static final String XIAOGAO_PACKNAME = "com.yeezone.HeatTest";
    private static final String JIUTOU_PACKNAME = "cn.lanvorio.frametest.jiutou";
    private static final String BANJI_PACKNAME = "cn.lanvorio.frametest.banji";
    private static final String ZHENGJI_PACKNAME = "cn.lanvorio.frametest.zhengji";
    private EditText mFeedback;
    private FeedbackProcessor mFeedbackProcessor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This activity implements IFeedbackCallback and is passed in, so results arrive in
        // onFeedbackSuccess or onFeedbackError.
        mFeedbackProcessor = new FeedbackProcessor(this);
        super.initActivity(R.string.title_activity_feedback, true, R.layout.activity_feedback);
        initView();
    }

    private void initView(){
        mFeedback = (EditText)findViewById(R.id.activity_feedback_message_tv);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_feedback, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the send item is handled here, and every item, including send, still goes on to the
        // superclass afterwards.
        if (id == R.id.menu_activity_feedback_send) {
            String feedbackMsg = mFeedback.getText().toString();
            try{
                if(TextHelper.isEmpty(feedbackMsg)){
                    ToastHelper.toast(this, R.string.activity_feedback_empty_toast);
                }else if(feedbackMsg.equals(XIAOGAO_TEST) && AppInfo.isFrame()) {
                    this.startApp(XIAOGAO_PACKNAME);
                }else if(feedbackMsg.equals(ZHENGJI_TEST) && AppInfo.isFrame()) {
                    this.startApp(ZHENGJI_PACKNAME);
                }else if(feedbackMsg.equals(JIUTOU_TEST) && AppInfo.isFrame()) {
                    this.startApp(JIUTOU_PACKNAME);
                }else if(feedbackMsg.equals(BANJI_TEST) && AppInfo.isFrame()) {
                    this.startApp(BANJI_PACKNAME);
                }else {
                    // The dialog opened here stays up until one of the two callbacks dismisses it.
                    showProgressDialog();
                    mFeedbackProcessor.feedback(mFeedback.getText().toString());}
            }catch (Resources.NotFoundException e){
                e.printStackTrace();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Any exception raised while resolving or starting the launch intent is printed and swallowed,
     * so the feedback screen stays open.
     */
    private void startApp(String packname){
        try {
            PackageManager packageManager = getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(packname);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFeedbackSuccess() {
        dismissProgressDialog();
        ToastHelper.toast(this, R.string.activity_feedback_send_success_toast);
        // Success closes the screen, while an error only shows the message and leaves the typed
        // text in place for another try.
        finish();
    }

    @Override
    public void onFeedbackError(String errMsg) {
        dismissProgressDialog();
        ToastHelper.toast(this, errMsg);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // The processor is released after the base class teardown.
        mFeedbackProcessor.onDestroy();
    }
}
