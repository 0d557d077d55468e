package com.lemon.sweetcandy.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DensityUtil {

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Thin glyphs look faint on screens of medium density and below, so they get a stroke there.
     */
    public static boolean needsTextStroke(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_MEDIUM;
    }
}
