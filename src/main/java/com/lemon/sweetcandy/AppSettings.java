package com.lemon.sweetcandy;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

/**
 * 锁屏模块的存储设置，保存在一个私有的 SharedPreferences 文件中
 */
public class AppSettings {

    private static final String PREFS_NAME = "sweetcandy_settings";
    private static final String KEY_TAKE_OVER_RECORDED = "take_over_recorded";
    private static final String KEY_TAKE_OVER_LAST_DISABLED = "take_over_last_disabled";
    private static final String KEY_OPEN_TIME = "open_time";
    private static final String KEY_NOTI_GUIDE_CLOSED = "noti_guide_closed";
    private static final String KEY_NOTI_GUIDE_SWITCH_ON = "noti_guide_switch_on";
    private static final String KEY_PROTECT_TIME = "protect_time";
    private static final String KEY_NOTI_GUIDE_SHOW_COUNT = "noti_guide_show_count";
    private static final String KEY_NOTI_GUIDE_SHOW_LIMIT = "noti_guide_show_limit";
    private static final String KEY_LAST_NOTI_GUIDE_SHOW_TIME = "last_noti_guide_show_time";
    private static final String KEY_NOTI_GUIDE_INTERVAL_TIME = "noti_guide_interval_time";
    private static final String KEY_LOCK_SCREEN_LABEL_ENABLED = "lock_screen_label_enabled";
    private static final String KEY_TRIGGER_DISABLED = "trigger_disabled";
    private static final String KEY_TRIGGER_DAILY_LIMIT = "trigger_daily_limit";
    private static final String KEY_TRIGGER_LAST_SHOW_TIME = "trigger_last_show_time";
    private static final String KEY_TRIGGER_SHOW_COUNT = "trigger_show_count";

    private static final int DEFAULT_NOTI_GUIDE_SHOW_LIMIT = 3;
    private static final long DEFAULT_NOTI_GUIDE_INTERVAL_TIME = DateUtils.DAY_IN_MILLIS;
    private static final int DEFAULT_TRIGGER_DAILY_LIMIT = 3;

    private static AppSettings instance;

    private final SharedPreferences prefs;

    private AppSettings(Context context) {
        // Keeps only the application context, since callers may pass an Activity.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The open time is the first time the module's settings were read; the guide's protect time
        // runs from it.
        if (!prefs.contains(KEY_OPEN_TIME)) {
            prefs.edit().putLong(KEY_OPEN_TIME, System.currentTimeMillis()).apply();
        }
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

    public long getOpenTime() {
        return prefs.getLong(KEY_OPEN_TIME, 0);
    }

    /**
     * The notification-access guide card; once closed it never shows again. Not closed by default.
     */
    public boolean isNotiGuideClosed() {
        return prefs.getBoolean(KEY_NOTI_GUIDE_CLOSED, false);
    }

    /**
     * The guide card's switch; on by default.
     */
    public boolean isNotiGuideSwitchOn() {
        return prefs.getBoolean(KEY_NOTI_GUIDE_SWITCH_ON, true);
    }

    /**
     * Milliseconds after the open time during which the guide stays hidden; none by default.
     */
    public long getProtectTime() {
        return prefs.getLong(KEY_PROTECT_TIME, 0);
    }

    public int getNotiGuideShowCount() {
        return prefs.getInt(KEY_NOTI_GUIDE_SHOW_COUNT, 0);
    }

    public void setNotiGuideShowCount(int count) {
        prefs.edit().putInt(KEY_NOTI_GUIDE_SHOW_COUNT, count).apply();
    }

    /**
     * How many times the guide shows at most; 3 by default.
     */
    public int getNotiGuideShowLimit() {
        return prefs.getInt(KEY_NOTI_GUIDE_SHOW_LIMIT, DEFAULT_NOTI_GUIDE_SHOW_LIMIT);
    }

    public long getLastNotiGuideShowTime() {
        return prefs.getLong(KEY_LAST_NOTI_GUIDE_SHOW_TIME, 0);
    }

    public void setLastNotiGuideShowTime(long time) {
        prefs.edit().putLong(KEY_LAST_NOTI_GUIDE_SHOW_TIME, time).apply();
    }

    /**
     * Milliseconds between two shows of the guide; 24 hours by default.
     */
    public long getNotiGuideIntervalTime() {
        return prefs.getLong(KEY_NOTI_GUIDE_INTERVAL_TIME, DEFAULT_NOTI_GUIDE_INTERVAL_TIME);
    }

    /**
     * Whether the panel shows its label; hidden by default.
     */
    public boolean isLockScreenLabelEnabled() {
        return prefs.getBoolean(KEY_LOCK_SCREEN_LABEL_ENABLED, false);
    }

    /**
     * The panel's plane trigger; enabled by default.
     */
    public boolean isTriggerDisabled() {
        return prefs.getBoolean(KEY_TRIGGER_DISABLED, false);
    }

    /**
     * How many times a day the trigger shows at most; 3 by default.
     */
    public int getTriggerDailyLimit() {
        return prefs.getInt(KEY_TRIGGER_DAILY_LIMIT, DEFAULT_TRIGGER_DAILY_LIMIT);
    }

    public long getTriggerLastShowTime() {
        return prefs.getLong(KEY_TRIGGER_LAST_SHOW_TIME, 0);
    }

    public void setTriggerLastShowTime(long time) {
        prefs.edit().putLong(KEY_TRIGGER_LAST_SHOW_TIME, time).apply();
    }

    public int getTriggerShowCount() {
        return prefs.getInt(KEY_TRIGGER_SHOW_COUNT, 0);
    }

    public void setTriggerShowCount(int count) {
        prefs.edit().putInt(KEY_TRIGGER_SHOW_COUNT, count).apply();
    }

    public void increaseTriggerShowCount() {
        setTriggerShowCount(getTriggerShowCount() + 1);
    }
}
