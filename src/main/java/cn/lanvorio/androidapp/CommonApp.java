/*
 * Base Application that runs shared startup in a fixed order when the process starts: device and
 * package info first, then error data, database, activity stack, user, sync and heat-table
 * helpers, then the image loader and analytics debug mode. Subclasses call super.onCreate before
 * their own setup.
 */
package cn.lanvorio.androidapp;

import android.app.Application;

import cn.lanvorio.androidapp.core.HeatTable;
import cn.lanvorio.androidapp.dao.DaoHelper;
import cn.lanvorio.androidapp.helper.ActivityStackHelper;
import cn.lanvorio.androidapp.helper.ReflectHelper;
import cn.lanvorio.androidapp.helper.SyncHelper;
import cn.lanvorio.androidapp.helper.UserHelper;
import cn.lanvorio.androidapp.helper.WeLog;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class CommonApp extends Application {
	
	private static final String TAG = CommonApp.class.getSimpleName();

	@Override
	public void onCreate() {
		super.onCreate();
		AppInfo.init(this);
		cn.lanvorio.androidapp.data.Error.initialize(this);
		DaoHelper.getInstance().initialize(this);
		ActivityStackHelper.getInstance();
		ActivityStackHelper.initialize(this);
		UserHelper.getInstance().initialize(this);
		ReflectHelper.getInstance().initializeProjectUnderNotificationHelper(this);
		SyncHelper.getInstance().initialize(this);
		HeatTable.initialize();
		initializeImageLoader();
		// Must follow AppInfo.init, since DEBUG is only read from the build there.
		MobclickAgent.setDebugMode(AppInfo.DEBUG);

	}
	
	
	/**
	 * Configures the shared ImageLoader with an unbounded disk cache in the app cache folder under
	 * ui_images; each image shows the placeholder while loading, starts after a 100 ms delay and
	 * is cached in memory and on disk.
	 */
	private void initializeImageLoader() {
		// 初始化缓存
		File cacheDir = getCacheDir();
		WeLog.i(TAG, "CacheDir = " + cacheDir);
		File uiCacheDir = new File(
				cacheDir.getAbsolutePath() + File.separator
						+ AppConfig.Client.IMAGE_CAHE_DIR);

		// 设置要加载显示的图片信息
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.common_iv_placeholder)
				.delayBeforeLoading(100)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this)
				.diskCache(new UnlimitedDiskCache(uiCacheDir))
				.defaultDisplayImageOptions(options).build();
		ImageLoader.getInstance().init(config);
	}
}
