/*
 * Turns each event into one info-level log line under the Analytics tag, with its fields joined by
 * single spaces.
 */
package com.lemon.sweetcandy.util;

import android.content.Context;
import android.util.Log;

/**
 * 统计上报。没有统计服务器，每个事件以 "Analytics" 标签写入日志
 */
public class Analytics {

    private static final String TAG = "Analytics";

    public static void recordEvent(Context context, String category, String action) {
        Log.i(TAG, category + " " + action);
    }

    public static void reportEvent(Context context, String key, String value) {
        Log.i(TAG, key + " " + value);
    }

    public static void recordNotificationEvent(Context context, String key, String packageName) {
        Log.i(TAG, key + " " + packageName);
    }

    /**
     * Example: recordAdClick(ctx, "tap", 2, null) logs "ad_click tap 2 null"; string concatenation
     * prints null as that word.
     */
    public static void recordAdClick(Context context, String openMethod, int position, String source) {
        Log.i(TAG, "ad_click " + openMethod + " " + position + " " + source);
    }

    /**
     * The ad_show prefix sets shows apart from clicks in the log.
     */
    public static void recordAdShow(Context context, int position, String source) {
        Log.i(TAG, "ad_show " + position + " " + source);
    }
}
