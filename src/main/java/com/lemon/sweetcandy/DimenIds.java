/*
 * Gathers the lock screen panel's dimension resource ids into constants that code in this package
 * reads through one class.
 */
package com.lemon.sweetcandy;

/**
 * Dimensions of the lock screen's panel.
 */
public final class DimenIds {

    /**
     * The name keeps the spelling of the resource it copies, so both change together.
     */
    public static final int lock_scrent_info_view_min_margin_top = R.dimen.lock_scrent_info_view_min_margin_top;
    public static final int lock_screen_recycler_view_limit_height = R.dimen.lock_screen_recycler_view_limit_height;
    public static final int lock_screen_recycler_view_item_decoration_height = R.dimen.lock_screen_recycler_view_item_decoration_height;
    public static final int lock_screen_trigger_plane_up_distance = R.dimen.lock_screen_trigger_plane_up_distance;
}
