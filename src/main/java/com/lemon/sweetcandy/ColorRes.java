package com.lemon.sweetcandy;

/**
 * Colours of the lock screen's panel.
 */
public final class ColorRes {

    public static final int lock_screen_digital_time_text_color = R.color.lock_screen_digital_time_text_color;
}
