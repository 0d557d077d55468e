package io.presage.ads;

import io.presage.formats.Format;
import io.presage.jsonutil.JsonList;

import org.json.JSONArray;

/**
 * An ad of the advert page's path: its format, the events it tracks and dispatches, the advert id
 * the page looks it up by, its params and actions, and its close.
 */
public interface AdContainer {

    Format getFormat();

    void trackEvent(String event);

    void dispatch(String event);

    String getAdvertId();

    JsonList getParams();

    JSONArray getActions();

    void onClose();
}
