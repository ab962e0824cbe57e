/*
 * Hides the soft keyboard from the window that the given view belongs to, through the system input
 * method manager, passing no flags.
 */
package cn.lanvorio.androidapp.helper;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SoftInputHelper {

    public static void hide(View view, Context context) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
