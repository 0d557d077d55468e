/*
 * Keeps a running count of lock-screen ad shows in a private SharedPreferences file; one lazily
 * created instance owns the handle.
 */
package com.lemon.sweetcandy.ad;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 锁屏广告数据管理：记录广告的展示
 */
public class AdvertDataMgr {

    private static final String PREFS_NAME = "sweetcandy_ad_data";
    private static final String KEY_SHOW_COUNT = "ad_show_count";

    private static AdvertDataMgr instance;

    private final SharedPreferences prefs;

    private AdvertDataMgr(Context context) {
        // Using the application context keeps the singleton from holding an activity.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized AdvertDataMgr getInstance(Context context) {
        if (instance == null) {
            instance = new AdvertDataMgr(context);
        }
        return instance;
    }

    /**
     * Counts the shows of the lock screen's ads.
     */
    public void onAdShown() {
        // A missing count reads as 0, so the first show stores 1; apply writes it to disk in the
        // background.
        prefs.edit().putInt(KEY_SHOW_COUNT, prefs.getInt(KEY_SHOW_COUNT, 0) + 1).apply();
    }
}
