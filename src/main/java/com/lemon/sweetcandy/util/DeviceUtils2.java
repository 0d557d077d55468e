package com.lemon.sweetcandy.util;

import android.content.Context;
import android.os.Build;

public class DeviceUtils2 {

    /**
     * Whether a TYPE_TOAST window can take taps without the overlay permission: toast windows get
     * touches from API 19, and from API 25 apps may no longer add them freely.
     */
    public static boolean canUseToastWindow(Context context) {
        return Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 25;
    }
}
