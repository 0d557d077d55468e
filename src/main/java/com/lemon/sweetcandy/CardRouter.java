package com.lemon.sweetcandy;

import android.app.Activity;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;

import com.lemon.sweetcandy.notification.card.CardCountTracker;
import com.lemon.sweetcandy.util.AdUtils;

/**
 * 锁屏页面跳转
 */
public class CardRouter {

    /**
     * Called right after a card opened its page (the notification's app, the settings, the ad):
     * leaves the lock screen so that page shows.
     */
    public static void openCardPage(Context context) {
        Activity activity = CardCountTracker.getInstance().getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Opens the app's main page: its launch activity, in a new task.
     */
    public static void openMainPage(Context context) {
        AdUtils.launchApp(context, context.getPackageName());
    }

    /**
     * Seconds until the battery is full, -1 when the system has no estimate (or is older than
     * Android 9, which gives none).
     */
    public static long getRemainingChargingTime(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return -1;
        }
        long millis = ((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE)).computeChargeTimeRemaining();
        return millis < 0 ? -1 : millis / 1000;
    }
}
