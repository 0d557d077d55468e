package com.lemon.sweetcandy.util;

import android.content.Context;
import android.os.Build;

public class DeviceUtils {

    /**
     * Whether a TYPE_TOAST window can take taps without the overlay permission: toast windows get
     * touches from API 19, and from API 25 apps may no longer add them freely.
     */
    public static boolean canUseToastWindow(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1;
    }
}
