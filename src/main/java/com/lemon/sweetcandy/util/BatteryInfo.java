/*
 * Turns a battery-changed broadcast into a level percentage and a plug state.
 */
package com.lemon.sweetcandy.util;

import android.content.Intent;
import android.os.BatteryManager;

/**
 * 电池状态：电量百分比和充电方式
 */
public class BatteryInfo {

    /** 0 to 100. */
    public int level;
    /** BatteryManager.EXTRA_PLUGGED: 0 on battery, non-zero while plugged in. */
    public int plugged;

    /**
     * Reads an ACTION_BATTERY_CHANGED intent.
     */
    static BatteryInfo from(Intent battery) {
        BatteryInfo info = new BatteryInfo();
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Example: level 150 on scale 200 gives 75; integer division rounds down, a missing scale
        // counts as 100 and a non-positive one gives 0.
        info.level = scale <= 0 ? 0 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / scale;
        info.plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        return info;
    }
}
