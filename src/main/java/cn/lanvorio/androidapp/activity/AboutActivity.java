/*
 * Screen that shows the version name; it has no processor and reads AppInfo.VERSION_NAME, which is
 * null if the package lookup in AppInfo.init failed.
 */
package cn.lanvorio.androidapp.activity;

import android.os.Bundle;
import android.widget.TextView;

import cn.lanvorio.androidapp.AppInfo;
import cn.lanvorio.androidapp.R;

public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActivity(null, R.string.title_activity_about, true, cn.lanvorio.androidapp.mobile.R.layout.activity_about);
		((TextView) findViewById(cn.lanvorio.androidapp.mobile.R.id.activity_about_version_tv))
			.setText(AppInfo.VERSION_NAME);
	}

}
