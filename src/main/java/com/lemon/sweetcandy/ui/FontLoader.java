package com.lemon.sweetcandy.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;

import java.util.Locale;

/**
 * Loads the lock screen's fonts from assets, once each. Type 1 is the text font, type 2 the font
 * of the big clock.
 */
public class FontLoader {

    private static final String[] FONT_PATHS = {
            null,
            "fonts/DejaVuSans.ttf",
            "fonts/DejaVuSans-ExtraLight.ttf",
    };

    private static final SparseArray<Typeface> typefaces = new SparseArray<Typeface>();

    /**
     * Returns null for a type that has no font.
     */
    public static synchronized Typeface getTypeface(Context context, int type) {
        if (type <= 0 || type >= FONT_PATHS.length) {
            return null;
        }
        Typeface typeface = typefaces.get(type);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), FONT_PATHS[type]);
            typefaces.put(type, typeface);
        }
        return typeface;
    }

    /**
     * The fonts cover the Latin, Greek and Cyrillic scripts (below U+0530): they are used when the
     * name of the current language, written in that language, stays within them.
     */
    public static boolean shouldUseCustomFont(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String name = locale.getDisplayLanguage(locale);
        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) >= 0x0530) {
                return false;
            }
        }
        return true;
    }
}
