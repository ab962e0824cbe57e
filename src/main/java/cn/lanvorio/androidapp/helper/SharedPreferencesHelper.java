/*
 * Wraps one private preferences file whose name the caller gives, opened once in the constructor.
 * Each put or remove is a single-key edit committed with apply(), so it returns before the data
 * reaches disk.
 */
package cn.lanvorio.androidapp.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes one preferences file, e.g. "LANVORIO".
 */
public class SharedPreferencesHelper {

    private SharedPreferences mSharedPreferences;

    /**
     * Within one process, instances built with the same file name share one underlying preferences
     * object, so a write through one is seen by the others.
     */
    public SharedPreferencesHelper(Context context, String fileName) {
        mSharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    /**
     * null when the key was never stored.
     */
    public String getString(String key) {
        return mSharedPreferences.getString(key, null);
    }

    public long getLong(String key, long defValue) {
        return mSharedPreferences.getLong(key, defValue);
    }

    public void putString(String key, String value) {
        mSharedPreferences.edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        mSharedPreferences.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        mSharedPreferences.edit().putLong(key, value).apply();
    }

    /**
     * Removing a key that was never stored changes nothing.
     */
    public void remove(String key) {
        mSharedPreferences.edit().remove(key).apply();
    }
}
