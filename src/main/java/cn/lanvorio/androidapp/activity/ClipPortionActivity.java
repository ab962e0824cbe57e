/*
 * Loads an image from the file path passed under KEY, lets the user crop it in a ClipImageLayout,
 * and uploads the cropped bitmap with the original path through ClipPortionProcessor. Upload
 * results come back through the callbacks, which dismiss the progress dialog; success also closes
 * the screen. Without a path extra the screen closes at once.
 */
package cn.lanvorio.androidapp.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.helper.ToastHelper;
import cn.lanvorio.androidapp.helper.WeLog;
import cn.lanvorio.androidapp.processor.activity.ClipPortionProcessor;
import cn.lanvorio.androidapp.widget.ClipImageLayout;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ClipPortionActivity extends BaseActivity 
	implements ClipPortionProcessor.IClipPortionCallback {

	public static final String KEY = "PATH";
	private static final String TAG = ClipPortionActivity.class.getSimpleName();
	
	private ClipPortionProcessor mClipPortionProcessor;
	private ClipImageLayout mClipImageLayout;
	private String mPath;
	private Bitmap mPortionOrigin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent() == null || getIntent().getStringExtra(KEY) == null) {
			finish();
		} else {
			mClipPortionProcessor = new ClipPortionProcessor(this);
			initActivity(mClipPortionProcessor, R.string.title_activity_clip_portion, 
					true, R.layout.activity_clip_portion);
			initView();
		}
	}

	private void initView() {
		mClipImageLayout = (ClipImageLayout) findViewById(R.id.activity_clip_portion_cil);
		InputStream in = null;
		try {
			WeLog.i(TAG, "==========");
			mPath = getIntent().getStringExtra(KEY);
			WeLog.i(TAG, "XXXXXX");
			WeLog.i(TAG, mPath);
			if (mPath != null) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// Decodes at half width and half height, a quarter of the pixels; for example a
				// 4000×3000 photo becomes 2000×1500.
				opts.inSampleSize = 2;
				in = new FileInputStream(mPath);
				mPortionOrigin = BitmapFactory.decodeStream(in, null, opts);
				mClipImageLayout.setImageBitmap(mPortionOrigin);
			}
		} catch (Exception e) {
			finish();
			ToastHelper.toast(this, "文件不存在");
		} finally {
			// Closes the stream whether or not decoding succeeded; a close failure is only logged.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					WeLog.e(TAG, e.getMessage());
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_activity_clip_portion, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_activity_clip_portion_save) {
			showProgressDialog();
			Bitmap bitmap = mClipImageLayout.clip();
			// The processor receives both the cropped bitmap and the source file path.
			mClipPortionProcessor.uploadImage(bitmap, mPath);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onUploadSuccess() {
		dismissProgressDialog();
		ToastHelper.toast(this, R.string.activity_clip_portion_success_toast);
		finish();
	}

	@Override
	public void onUploadError(String errMsg) {
		dismissProgressDialog();
		ToastHelper.toast(this, errMsg);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the decoded full image; it is null when the screen closed before decoding.
		if (null != mPortionOrigin) {
			mPortionOrigin.recycle();
		}
		// Null when the screen closed in onCreate for a missing path.
		if (mClipPortionProcessor != null) {
			mClipPortionProcessor.onDestroy();
		}
	}
}
