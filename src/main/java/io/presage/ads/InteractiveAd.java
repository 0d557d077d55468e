/*
 * Ad that closes its format and reports a "close" tracking event when closed, and reports a
 * "click" event when clicked.
 */
package io.presage.ads;

import android.content.Context;

import io.presage.cache.AdEventListener;
import io.presage.cache.TrackingEvent;
import io.presage.config.ChoiBounge;
import io.presage.helper.Permissions;

import org.json.JSONObject;

public class InteractiveAd extends BaseAd {

    public InteractiveAd(Context context, Permissions permissions, ChoiBounge config,
            JSONObject rawAd, AdEventListener adEventListener) {
        super(context, permissions, config, rawAd, adEventListener);
    }

    @Override
    public void onClose() {
        getFormat().close();

        // The format is closed even when no listener is set; only the event is skipped.
        if (getEventListener() != null) {
            getEventListener().onEvent(TrackingEvent.create("close"));
        }
    }

    @Override
    public void onClick() {
        if (getEventListener() != null) {
            getEventListener().onEvent(TrackingEvent.create("click"));
        }
    }
}
