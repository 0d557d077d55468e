package io.presage.ads.format;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.presage.ads.Ad;
import io.presage.ads.AdInstance;
import io.presage.ads.FormatDescriptor;
import io.presage.config.ChoiBounge;
import io.presage.helper.Permissions;

/**
 * The base of the ad controllers, with a handler on the main thread. Its message 0 asks for a
 * refresh, which nothing here acts on.
 */
public abstract class AdController extends AdInstance {

    protected Handler handler;

    public AdController(Context context, ChoiBounge config, Permissions permissions, Ad ad,
                    FormatDescriptor descriptor, int flags) {
        super(context, config, permissions, ad, descriptor, flags);
        handler = new Handler(Looper.getMainLooper());
    }
}
