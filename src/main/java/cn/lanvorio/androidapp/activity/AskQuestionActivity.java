/*
 * Lets a logged-in user type a question and publish it through AskQuestionProcessor, which reports
 * back through the success and error callbacks. A progress dialog opened on publish is closed by
 * either callback; success also closes the screen. A text passed under QUESTION_KEY prefills the
 * field.
 */
package cn.lanvorio.androidapp.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.helper.TextHelper;
import cn.lanvorio.androidapp.helper.ToastHelper;
import cn.lanvorio.androidapp.helper.UserHelper;
import cn.lanvorio.androidapp.processor.activity.AskQuestionProcessor;

public class AskQuestionActivity extends BaseActivity implements AskQuestionProcessor.IAskQuestionCallback {
	
	public static final String QUESTION_KEY = "QUESTION_KEY";

	private AskQuestionProcessor mAskQuestionProcessor;

	private EditText mQuestionEt;
	private CheckBox mAnnCheckbox;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a valid login the screen closes at once and no processor is created, which is
		// why onDestroy checks it for null.
		if (!UserHelper.getInstance().isLoginCorrect()) {
			finish();
		} else {
			mAskQuestionProcessor = new AskQuestionProcessor(this);
			initActivity(mAskQuestionProcessor, R.string.title_activity_ask_question, true,
					R.layout.activity_ask_question);
			initView();
		}
	}

	private void initView() {
		mQuestionEt = (EditText) findViewById(R.id.activity_ask_question_et);
		mQuestionEt.setFocusable(true);
		mQuestionEt.setFocusableInTouchMode(true);
		mQuestionEt.requestFocus();
		
		if (getIntent() != null && getIntent().getStringExtra(QUESTION_KEY) != null) {
			mQuestionEt.setText(getIntent().getStringExtra(QUESTION_KEY));
			// Puts the cursor after the prefilled text.
			mQuestionEt.setSelection(getIntent().getStringExtra(QUESTION_KEY).length());
		}
		
		mAnnCheckbox = (CheckBox) findViewById(R.id.activity_ask_question_cb);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_activity_ask_question, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_activity_ask_question_publish) {
			// Empty input only shows a toast; nothing is sent and no dialog opens.
			if (TextHelper.isEmpty(mQuestionEt)) {
				ToastHelper.toast(this, R.string.activity_ask_question_error_toast);
			} else {
				// Indeterminate and not cancelable, so the user waits for one of the callbacks to
				// dismiss it.
				mProgressDialog = ProgressDialog.show(this,
		                "", getResources().getString(R.string.common_loading_message),
		                true, false);
				// The second argument is 1 when the checkbox is ticked and 0 otherwise.
				mAskQuestionProcessor.publish(mQuestionEt.getText().toString(), mAnnCheckbox.isChecked() ? 1 : 0);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mAskQuestionProcessor != null) {
			mAskQuestionProcessor.onDestroy();
		}
	}

	@Override
	public void onPublishSuccess() {
		// Relies on mProgressDialog having been set when publish was started.
		mProgressDialog.dismiss();
		ToastHelper.toast(this, R.string.activity_ask_question_publish_success_toast);
		finish();
	}

	@Override
	public void onPublishError(String errMsg) {
		mProgressDialog.dismiss();
		ToastHelper.toast(this, errMsg);
	}

}
