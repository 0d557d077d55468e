package com.lemon.sweetcandy;

/**
 * Ids of the lock screen's views.
 */
public final class IdRes {

    public static final int lock_screen_info_first_cycle_view = R.id.lock_screen_info_first_cycle_view;
    public static final int lock_screen_info_second_cycle_view = R.id.lock_screen_info_second_cycle_view;
    public static final int lock_screen_info_third_cycle_view = R.id.lock_screen_info_third_cycle_view;
    public static final int lock_screen_info_cycle_title = R.id.lock_screen_info_cycle_title;
    public static final int lock_screen_info_cycle_progress = R.id.lock_screen_info_cycle_progress;
    public static final int lock_screen_info_cycle_text = R.id.lock_screen_info_cycle_text;
    public static final int lock_screen_info_cycle_img = R.id.lock_screen_info_cycle_img;
}
