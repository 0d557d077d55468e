/*
 * Copies two R.string ids, the charge-complete text and the remaining-charge-time text, into
 * constants for the panel.
 */
package com.lemon.sweetcandy;

/**
 * Strings of the lock screen's panel.
 */
public final class StringRes {

    public static final int charging_screen_charging_complete = R.string.charging_screen_charging_complete;
    public static final int battery_info_remaining_charging_time = R.string.battery_info_remaining_charging_time;
}
