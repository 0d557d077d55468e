package com.lemon.sweetcandy.util;

public interface BatteryListener {

    /**
     * Called on the main thread with the new battery state.
     */
    void updateBattery(BatteryInfo info);
}
