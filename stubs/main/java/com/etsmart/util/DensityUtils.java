package com.etsmart.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Stand-in for the etsmart utility library's DensityUtils (not served by any registry): screen
 * metrics, dp conversion and the system status bar height.
 */
public class DensityUtils {

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * getDisplayMetrics(context).density + 0.5f);
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
