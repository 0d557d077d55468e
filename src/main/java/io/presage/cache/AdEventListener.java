package io.presage.cache;

/**
 * Hears the events of an ad: "open" when it shows and "close" when it is closed.
 */
public interface AdEventListener {

    void onEvent(TrackingEvent event);
}
