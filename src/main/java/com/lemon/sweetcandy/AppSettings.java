package com.lemon.sweetcandy;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 锁屏模块的存储设置，保存在一个私有的 SharedPreferences 文件中
 */
public class AppSettings {

    private static final String PREFS_NAME = "sweetcandy_settings";
    private static final String KEY_TAKE_OVER_RECORDED = "take_over_recorded";
    private static final String KEY_TAKE_OVER_LAST_DISABLED = "take_over_last_disabled";

    private static AppSettings instance;

    private final SharedPreferences prefs;

    private AppSettings(Context context) {
        // Keeps only the application context, since callers may pass an Activity.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context);
        }
        return instance;
    }

    /**
     * Whether the user turned notification take-over on; off until it is turned on.
     */
    public boolean isTakeOverRecorded() {
        return prefs.getBoolean(KEY_TAKE_OVER_RECORDED, false);
    }

    public void setTakeOverRecorded(boolean recorded) {
        prefs.edit().putBoolean(KEY_TAKE_OVER_RECORDED, recorded).apply();
    }

    /**
     * Set when the user turned an active take-over off.
     */
    public void setTakeOverLastDisabled(boolean disabled) {
        prefs.edit().putBoolean(KEY_TAKE_OVER_LAST_DISABLED, disabled).apply();
    }
}
