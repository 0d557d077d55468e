/*
 * Adds nothing to its base except the format key "icon"; showing, hiding and the SHOW/HIDE
 * broadcasts all come from AdInstance.
 */
package io.presage.ads.format;

import android.content.Context;

import io.presage.ads.Ad;
import io.presage.ads.FormatDescriptor;
import io.presage.config.ChoiBounge;
import io.presage.helper.Permissions;

/**
 * The ad an icon shortcut shows.
 */
public class IconAdController extends AdController {

    public IconAdController(Context context, ChoiBounge config, Permissions permissions, Ad ad,
                            FormatDescriptor descriptor, int flags) {
        // The base makes this instance the Ad's owner and creates a main-thread handler.
        super(context, config, permissions, ad, descriptor, flags);
    }

    @Override
    public String getFormat() {
        return "icon";
    }
}
