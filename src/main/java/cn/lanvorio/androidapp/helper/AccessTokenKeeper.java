/*
 * Saves, restores and erases a Weibo OAuth token as three entries (uid, token string, expiry time)
 * in one private preferences file. writeAccessToken stores them, readAccessToken rebuilds a token
 * object from them, and clear wipes the file. The token string alone decides whether anything
 * counts as stored.
 */
package cn.lanvorio.androidapp.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo access token in its own preferences file.
 */
public class AccessTokenKeeper {

    private static final String PREFERENCES_NAME = "WEIBO_ACCESS_TOKEN";

    private static final String KEY_UID = "uid";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_EXPIRES_TIME = "expires_time";

    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putString(KEY_UID, token.getUid());
        editor.putString(KEY_ACCESS_TOKEN, token.getToken());
        editor.putLong(KEY_EXPIRES_TIME, token.getExpiresTime());
        // apply() writes to disk in the background and returns at once, but the in-memory
        // preferences are updated first, so a read right after already sees the new values.
        editor.apply();
    }

    /**
     * Returns null when no token is stored.
     */
    public static Oauth2AccessToken readAccessToken(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // A missing key yields the default, which isEmpty treats as empty, so an unwritten or
        // cleared file returns null before any token object is built.
        String accessToken = pref.getString(KEY_ACCESS_TOKEN, "");
        if (TextHelper.isEmpty(accessToken)) {
            return null;
        }
        Oauth2AccessToken token = new Oauth2AccessToken();
        token.setUid(pref.getString(KEY_UID, ""));
        token.setToken(accessToken);
        // Uid and expiry are not checked: a missing expiry reads back as 0.
        token.setExpiresTime(pref.getLong(KEY_EXPIRES_TIME, 0));
        return token;
    }

    public static void clear(Context context) {
        // clear() drops every key in this file, not only the three written above.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
