package com.lemon.sweetcandy.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 通知计数：每种类型一个存储的计数
 */
public class NotificationStats {

    private static final String PREFS_NAME = "sweetcandy_notification_stats";

    public static void updateCount(Context context, int type) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String key = "count_" + type;
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
    }
}
