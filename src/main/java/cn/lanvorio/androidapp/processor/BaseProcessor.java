/*
 * Base for the screen processors: it gives each one a Gson and, once setContext and then init have
 * been called, a preferences helper on the "LANVORIO" file.
 */
package cn.lanvorio.androidapp.processor;

import android.content.Context;

import cn.lanvorio.androidapp.helper.SharedPreferencesHelper;

import com.google.gson.Gson;

public class BaseProcessor {
  protected Gson mGson;
  protected SharedPreferencesHelper mSharedPreferencesHelper;
  protected Context mContext;

  public BaseProcessor() {
    mGson = new Gson();
  }

  public void setContext(Context context) {
    mContext = context;
  }

  public void init() {
    mSharedPreferencesHelper = new SharedPreferencesHelper(mContext, "LANVORIO");
  }
}
