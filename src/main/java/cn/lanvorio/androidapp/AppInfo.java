/*
 * Collects device and package facts into static fields: build fields are read when the class
 * loads, while package name, debug flag, client type, version and kernel version are filled by
 * init, which also logs each one. Until init runs those fields stay null, false or 0, so isAndroid
 * and isFrame both return false.
 */
package cn.lanvorio.androidapp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import cn.lanvorio.androidapp.helper.ReflectHelper;
import cn.lanvorio.androidapp.helper.WeLog;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AppInfo {
	
	private final static String TAG = AppInfo.class.getSimpleName();
	
	public static String PACKAGE_NAME;
	
	// 版本号
	public static String VERSION_NAME;
	public static int VERSION_CODE;
	
	// 系统版本
	public static String VERSION_RELEASE = Build.VERSION.RELEASE;
	
	// 机器信息
	public static String MODEL = Build.MODEL;
	
	// SERIAL
	public static String SERIAL = Build.SERIAL;
	
	// 内核版本
	public static String KERNEL_VERSION;
	
	public static String DISPLAY_ID = Build.DISPLAY;
	
	// 客户端类型
	public static int CLIENT_TYPE;
	
	// IS_DEBUG
	public static boolean DEBUG = false;
	
	public static void init(Context context) {
		PACKAGE_NAME = context.getPackageName();
		WeLog.i(TAG, "PACKAGE_NAME = " + PACKAGE_NAME);
		
		DEBUG = ReflectHelper.getInstance().getDebugInfo();
		WeLog.i(TAG, "IS DEBUG = " + DEBUG);
		
		// Needs PACKAGE_NAME from the first step; for example a package ending in ".frame" yields
		// 3, anything else yields 2.
		CLIENT_TYPE = PACKAGE_NAME.endsWith(".frame") ? AppConfig.ClientType.FRAME : AppConfig.ClientType.ANDROID;
		WeLog.i(TAG, "CLIENT_TYPE = " + CLIENT_TYPE);
		
		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
			VERSION_NAME = packageInfo.versionName;
			VERSION_CODE = packageInfo.versionCode;
			WeLog.i(TAG, "VERSION_NAME = " + VERSION_NAME);
			WeLog.i(TAG, "VERSION_CODE = " + VERSION_CODE);
		} catch (PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}
		
		WeLog.i(TAG, "VERSION_RELEASE = " + VERSION_RELEASE);
		WeLog.i(TAG, "MODEL = " + MODEL);
		WeLog.i(TAG, "SERIAL = " + SERIAL);
		
		KERNEL_VERSION = getKernelVersion();
		WeLog.i(TAG, "KERNEL_VERSION = " + KERNEL_VERSION);
		
		WeLog.i(TAG, "Display ID = " + DISPLAY_ID);
	}
	
	/**
	 * Reads every line of /proc/version, joined without separators, and returns the word after
	 * "version " up to the next space; for example "Linux version 4.9.0 (gcc ...)" yields "4.9.0".
	 * Returns an empty string when the file cannot be opened or when no space follows the version.
	 */
	private static String getKernelVersion() {
		String procVersionStr = "";
		String kernelVersion = "";

		try {
			InputStream procVerStream = new FileInputStream("/proc/version");
			InputStreamReader procVerReader = new InputStreamReader(procVerStream);
			BufferedReader procVerBufferedReader = new BufferedReader(procVerReader, 8192);

			try {
				String line;
				while ((line = procVerBufferedReader.readLine()) != null) {
					procVersionStr += line;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					procVerBufferedReader.close();
					procVerStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return kernelVersion;
		}

		try {
			// Skipped when nothing was appended, leaving the empty result.
			if (procVersionStr != "") {
				int index = procVersionStr.indexOf("version ");
				procVersionStr = procVersionStr.substring(index + "version ".length());
				// If no space follows, index is -1 and substring throws, which the catch below
				// turns into an empty result.
				index = procVersionStr.indexOf(" ");
				kernelVersion = procVersionStr.substring(0, index);
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return kernelVersion;
	}
	
	public static boolean isAndroid() {
		return AppInfo.CLIENT_TYPE == AppConfig.ClientType.ANDROID;
	}
	
	public static boolean isFrame() {
		return AppInfo.CLIENT_TYPE == AppConfig.ClientType.FRAME;
	}
}
