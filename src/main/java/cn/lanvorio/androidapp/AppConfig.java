/*
 * Holds the app-wide constants grouped by concern: Client for notification ids, preference keys,
 * cache folder names, paging sizes and sharing setup; Server for the endpoint parts and the
 * update-type values; Test for a test action and result file paths; ClientType for the numeric
 * client kinds that AppInfo picks from the package name. Every member is static and read directly,
 * so no instance is ever needed.
 */
package cn.lanvorio.androidapp;

public class AppConfig {
	public static class Client {
		public static final int PROJECT_DOWNLOAD_NOTIFY_ID = 1;
		public static final int PROJECT_UNDER_NOTIFY_ID = 2;
		/**
		 * Unlike the ids above it is not final, so code can change it at runtime; its starting
		 * value 1000 keeps it apart from the fixed ids 1 and 2.
		 */
		public static int MESSAGE_NOTIFY_ID = 1000;
		public static final String DB_NAME = "lanvorio-db";
		public static final String SHAREDPREFERENCES_DATA_FILE_NAME = "LANVORIO";
		public static final String SHAREDPREFERENCES_CURRENT_UNDER_PROJECT_ID_KEY = "CURRENT_UNDER_PROJECT_ID";
		public static final String SHAREDPREFERENCES_CURRENT_UNDER_PROJECT_TIME_KEY = "CURRENT_UNDER_PROJECT_TIME";
		public static final String SHAREDPREFERENCES_CURRENT_UNDER_PROJECT_TEMP_KEY = "CURRENT_UNDER_PROJECT_TEMP";
		public static final String SHAREDPREFERENCES_LOGINED_USER_KEY = "USER_LOGINED";
		public static final String SHAREDPREFERENCES_LOGIN_USER_KEY = "USER_LOGIN";
		public static final String SHAREDPREFERENCES_BLE_ADDRESS_KEY = "BLE_ADDRESS";
		public static final String SHAREDPREFERENCES_WIFI_MAC_KEY = "WIFI_MAC";
		public static final String SHAREDPREFERENCES_BT_STATUS_KEY = "BT_STATUS";
		public static final String SHAREDPREFERENCES_VERSION_CODE_KEY = "VERSION_CODE";
        public static final String SHAREDPREFERENCES_HAS_OPENED_KEY = "HAS_OPENED";
        public static final String SHAREDPREFERENCES_LAST_SYNC_TIME_KEY = "LAST_SYNC_TIME";
		public static final String CACHE_DATA_FOLDER_NAME = "data-cache";
		public static final String CACHE_PORTION_DATA_KEY = "portion";
		public static final String CACHE_WB_DATA_FOLDER_NAME = "web-cache";
		public static final String CACHE_AD_FOLDER_NAME = "ad-cache";
		public static final String CACHE_ACUPOTIN_VIDEO_FOLDER_NAME = "acupoint-video-cache";
		public static final String EXTERNAL_STORAGE_DOWNLOAD_FOLDER_NAME = "Download";
		public static final String EXTERNAL_STORAGE_UPDATE_APK_NAME = "lanvorio.apk";
		public static final String IMAGE_CAHE_DIR = "ui_images";
		public static final String VIDEO_SUFFIX = ".mp4";
		/**
		 * Written out as one literal rather than built from CACHE_ACUPOTIN_VIDEO_FOLDER_NAME and
		 * VIDEO_SUFFIX, so renaming those constants does not change this path.
		 */
		public static final String FINGER_TEST_PATH = "/cache/acupoint-video-cache/fingertest.mp4";
        public static final String CACHE_HAS_ALREADY_PLUS_WITHIN_DAY = "project-has-already-plus-within-day";
		public static final String TEMP_DES_NAME = "temp";
		public static final int CONTENT_SIZE = 200;
		public static final int PAGE_SIZE = 20;
		public static final int CONNECT_TIMEOUT = 15000;
        /**
         * The value is the product 30 × 60 × 1000.
         */
        public static final int SYNC_TIME_GAP = 1800000;
		public static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
		public static final String WEIBO_REDIRECT_URL = "http://www.sina.com";
		/**
		 * Concatenated at compile time into one comma-separated list with no spaces, ending in
		 * invitation_write.
		 */
		public static final String WEIBO_SCOPE = "email,direct_messages_read,direct_messages_write,"
				+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
				+ "follow_app_official_microblog," + "invitation_write";
		public static final String WX_APP_ID = "YOUR_WX_APP_ID";
		public static final String WX_SCOPE = "snsapi_userinfo";
		
	}
	
	public static class Server {
		public static final String PROTOCOL = "https://";
		public static final String HOST = "www.clinic-app.example";
		/**
		 * Refers to API_VERSION declared further down; the forward reference is legal because it
		 * is qualified, and since both are compile-time constants PATH already holds
		 * "/?m=api_app_v1".
		 */
		public static final String PATH = "/?m=" + AppConfig.Server.API_VERSION;
		/**
		 * Only protocol and host; PATH is not part of this value.
		 */
		public static final String END_POINT = PROTOCOL + HOST;
		public static final String PIC_PATH = "";
		public static final String PROJECT = "";
		public static final String UPDATE_TYPE_BIND_WECHAT = "bind_wechat";
		public static final String UPDATE_TYPE_UNBIND_WECHAT = "unbind_wechat";
		public static final String UPDATE_TYPE_BIND_WEIBO = "bind_weibo";
		public static final String UPDATE_TYPE_UNBIND_WEIBO = "unbind_weibo";
		public static final String UPDATE_TYPE_USER_NAME = "user_name";
		public static final String UPDATE_TYPE_BIND_MOBILE = "bind_user_tel";
		public static final String UPDATE_TYPE_USER_PASSWORD = "user_password";
		public static final String UPDATE_TYPE_USER_HEAD = "user_head";
		public static final String API_VERSION = "api_app_v1";
	}
	
	public static class Test {
		public static final String ACTION_TEST = "cn.lanvorio.framtest.ACTION_TEST";
		public static final String ZHENGJI_TEST_RESULT_PATH = "/amt/zhengji_test_result.txt";
		public static final String BANJI_TEST_RESULT_PATH = "/amt/banji_test_result.txt";
	}
	
	public static class ClientType {
		/**
		 * Compared against AppInfo.CLIENT_TYPE; AppInfo.init picks FRAME when the package name
		 * ends in ".frame" and ANDROID otherwise.
		 */
		public static final int ANDROID = 2;
		public static final int FRAME = 3;
	}
}
