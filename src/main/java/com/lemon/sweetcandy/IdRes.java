/*
 * Gives the lock screen's view ids names in this package: each constant copies one R.id value, so
 * callers reach the clock, charge status, slide hint, trigger plane, card list, menu and info
 * rings through one class.
 */
package com.lemon.sweetcandy;

/**
 * Ids of the lock screen's views.
 */
public final class IdRes {

    public static final int lock_screen_current_time = R.id.lock_screen_current_time;
    public static final int lock_screen_week_day = R.id.lock_screen_week_day;
    /**
     * The capital L matches the resource's own name; renaming one without the other breaks the
     * build.
     */
    public static final int Lock_screen_charging_image = R.id.Lock_screen_charging_image;
    public static final int lock_screen_charge_status = R.id.lock_screen_charge_status;
    public static final int lock_screen_bottom_slide = R.id.lock_screen_bottom_slide;
    public static final int lock_screen_label = R.id.lock_screen_label;
    /**
     * Holds the remaining-charge text, which pairs with the time from
     * CardRouter.getRemainingChargingTime.
     */
    public static final int lock_screen_charge_time_left = R.id.lock_screen_charge_time_left;
    public static final int lock_screen_info_area_view = R.id.lock_screen_info_area_view;
    public static final int lock_screen_trigger_ad_enter_click_region = R.id.lock_screen_trigger_ad_enter_click_region;
    /**
     * The plane and its propeller are separate views, so each can be moved or animated on its own.
     */
    public static final int lock_screen_trigger_plane = R.id.lock_screen_trigger_plane;
    public static final int lock_screen_trigger_plane_propeller = R.id.lock_screen_trigger_plane_propeller;
    public static final int lock_screen_recycler_view = R.id.lock_screen_recycler_view;
    public static final int lock_screen_menu_view = R.id.lock_screen_menu_view;
    /**
     * The three ring views of the info area.
     */
    public static final int lock_screen_info_first_cycle_view = R.id.lock_screen_info_first_cycle_view;
    public static final int lock_screen_info_second_cycle_view = R.id.lock_screen_info_second_cycle_view;
    public static final int lock_screen_info_third_cycle_view = R.id.lock_screen_info_third_cycle_view;
    /**
     * These four name the title, progress, text and image children inside an info ring.
     */
    public static final int lock_screen_info_cycle_title = R.id.lock_screen_info_cycle_title;
    public static final int lock_screen_info_cycle_progress = R.id.lock_screen_info_cycle_progress;
    public static final int lock_screen_info_cycle_text = R.id.lock_screen_info_cycle_text;
    public static final int lock_screen_info_cycle_img = R.id.lock_screen_info_cycle_img;
}
