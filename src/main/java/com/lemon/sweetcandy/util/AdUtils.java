package com.lemon.sweetcandy.util;

import android.content.Context;
import android.content.Intent;

public class AdUtils {

    /**
     * Starts the app's launch activity; does nothing when the app has none.
     */
    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
