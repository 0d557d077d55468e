package io.presage.ads;

import io.presage.formats.Format;

/**
 * An ad of the advert page's path: its format, the events it tracks and dispatches, and the
 * advert id the page looks it up by.
 */
public interface AdContainer {

    Format getFormat();

    void trackEvent(String event);

    void dispatch(String event);

    String getAdvertId();
}
