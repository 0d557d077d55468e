/*
 * Hard-coded Android resource ids: view ids, one layout id, and styleable attribute arrays, each
 * followed by index constants into that array. The values are plain literals, so they match only
 * resources compiled with exactly these ids.
 */
package com.cyratra.android;

public final class ResourceIds {
    public static final class Ids {
        public static final int adjust_height = 2131820644;
        public static final int adjust_width = 2131820645;
        public static final int auto = 2131820615;
        public static final int dark = 2131820669;
        public static final int icon_only = 2131820666;
        public static final int light = 2131820670;
        public static final int none = 2131820597;
        public static final int standard = 2131820667;
        public static final int wide = 2131820668;
        public static final int web_dialog_dismiss_button = 2131821594;
        public static final int web_dialog_progress_bar = 2131821596;
        public static final int web_dialog_web_view = 2131821595;
    }

    public static final class Layouts {
        public static final int dialog_web = 2130903264;
    }

    /**
     * Each int[] lists attribute ids in the form Context.obtainStyledAttributes takes. Each
     * Name_attr constant that follows is a position in that array, and so in the returned
     * TypedArray, not an attribute id.
     */
    public static final class Styleable {
        public static final int[] AdsAttrs = {2130772035, 2130772036, 2130772037};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = {2130772281, 2130772282, 2130772283};
        /**
         * The index values decide position, not the declaration order: imageAspectRatioAdjust is
         * entry 0 and circleCrop is entry 2.
         */
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = {2130772357, 2130772358, 2130772359};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        /**
         * Fifteen attributes, and each index from 0 to 14 is used exactly once. camelCase and
         * snake_case spellings such as autoResizeHeight (12) and auto_resize_height (6) are
         * separate entries with their own indexes.
         */
        public static final int[] TaboolaView = {2130772402, 2130772403, 2130772404, 2130772405, 2130772406, 2130772407, 2130772408, 2130772409, 2130772410, 2130772411, 2130772412, 2130772413, 2130772414, 2130772415, 2130772416};
        public static final int TaboolaView_autoResizeHeight = 12;
        public static final int TaboolaView_auto_resize_height = 6;
        public static final int TaboolaView_itemClickEnabled = 14;
        public static final int TaboolaView_item_click_enabled = 8;
        public static final int TaboolaView_mode = 1;
        public static final int TaboolaView_pageType = 9;
        public static final int TaboolaView_pageUrl = 11;
        public static final int TaboolaView_page_type = 3;
        public static final int TaboolaView_placement = 2;
        public static final int TaboolaView_publisher = 0;
        public static final int TaboolaView_scrollEnabled = 13;
        public static final int TaboolaView_scroll_enabled = 7;
        public static final int TaboolaView_targetType = 10;
        public static final int TaboolaView_target_type = 4;
        public static final int TaboolaView_url = 5;
    }
}
