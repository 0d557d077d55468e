package com.lemon.sweetcandy.util;

import android.content.Context;

/**
 * 是否正在充电
 */
public class ChargingChecker {

    /**
     * True while the sticky battery broadcast says the device is plugged in.
     */
    public static boolean isCharging(Context context) {
        BatteryInfo info = BatteryMonitor.getInstance(context).getBatteryInfo();
        return info != null && info.plugged != 0;
    }
}
