package cn.lanvorio.androidapp.helper;

import android.content.Context;

public class DimenHelper {

    public static float dp2px(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Bytes as megabytes with two decimals, e.g. 1572864 gives "1.50".
     */
    public static String toMB(int bytes) {
        return String.format("%.2f", bytes / 1024f / 1024f);
    }
}
