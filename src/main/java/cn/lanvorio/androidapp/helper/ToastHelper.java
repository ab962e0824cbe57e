/*
 * Shows a short toast; the resource-id overload resolves the text and delegates, and text that
 * TextHelper.isEmpty rejects is not shown.
 */
package cn.lanvorio.androidapp.helper;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

    public static void toast(Context context, int textResId){
        toast(context, context.getText(textResId).toString());
    }

    public static void toast(Context context, String text){
        if(!TextHelper.isEmpty(text)){
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

}
