package com.lemon.sweetcandy;

import android.content.Context;

import com.lemon.sweetcandy.util.AdUtils;

/**
 * Opens the pages that the lock screen leads to.
 */
public class CardRouter {

    /**
     * Opens the app's main page: its launch activity, in a new task.
     */
    public static void openMainPage(Context context) {
        AdUtils.launchApp(context, context.getPackageName());
    }
}
