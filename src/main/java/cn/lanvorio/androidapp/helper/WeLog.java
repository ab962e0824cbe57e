/*
 * Wraps android.util.Log: d and e log only when AppInfo.DEBUG is set, while i always logs. Each
 * skips messages that TextHelper.isEmpty rejects, and the int overload converts its value to a
 * string first.
 */
package cn.lanvorio.androidapp.helper;

import android.util.Log;

import cn.lanvorio.androidapp.AppInfo;

public class WeLog {

    public static void d(String TAG, String msg){
        if(AppInfo.DEBUG){
            if (!TextHelper.isEmpty(msg)) {
                Log.d(TAG, msg);
            }
        }
    }

    public static void d(String TAG, int msg) {
        d(TAG, "" +msg);
    }

    public static void e(String TAG, String msg){
        if(AppInfo.DEBUG){
            if(!TextHelper.isEmpty(msg)){
                Log.e(TAG, msg);
            }
        }
    }

    public static void i(String TAG, String msg){
        if(!TextHelper.isEmpty(msg)){
            Log.i(TAG, msg);
        }
    }
}
