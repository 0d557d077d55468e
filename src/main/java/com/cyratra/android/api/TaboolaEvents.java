package com.cyratra.android.api;

/**
 * Events of the native recommendation views that the host app hears, set with
 * PlacementNotifier.getInstance().setEventListener.
 */
public class TaboolaEvents {

    public interface EventListener {
        void onPlacementAvailable();

        void onPlacementVisible();
    }
}
