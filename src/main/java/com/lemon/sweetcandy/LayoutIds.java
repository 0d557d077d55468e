/*
 * Copies the R.layout ids of the lock screen, its info area and a single info ring into constants
 * for code in this package.
 */
package com.lemon.sweetcandy;

/**
 * Layouts of the lock screen's views.
 */
public final class LayoutIds {

    public static final int lock_screen_layout = R.layout.lock_screen_layout;
    public static final int lock_screen_info_view_area_layout = R.layout.lock_screen_info_view_area_layout;
    public static final int lock_screen_info_cycle_view_layout = R.layout.lock_screen_info_cycle_view_layout;
}
