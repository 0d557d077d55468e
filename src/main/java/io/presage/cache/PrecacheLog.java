/*
 * Keeps a short in-memory history of precache events while debug mode is on, and sends it as JSON
 * to the "precache_log" endpoint. addEvent appends to a shared list and drops consecutive repeats,
 * toJson adds that list as a "content" array to the connectivity JSON, and flush posts the result
 * asynchronously and then empties the list. When debug mode is off, adding and flushing do
 * nothing.
 */
package io.presage.cache;

import io.presage.config.ChangKoehan;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Headers;

public class PrecacheLog {

    public enum EventType { LOAD, CAN_SHOW, SHOW };

    public static class PrecacheEvent {

        long timestamp = 0;
        EventType type = null;
        boolean canShow = false;

        public PrecacheEvent(EventType type) {
            this.timestamp = System.currentTimeMillis();
            this.type = type;
        }

        public PrecacheEvent(boolean canShow) {
            this.timestamp = System.currentTimeMillis();
            this.type = EventType.CAN_SHOW;
            this.canShow = canShow;
        }

        @Override
        public String toString() {
            // canShow is appended after the type for every event, so LOAD and SHOW entries print
            // false.
            return "[" + timestamp + "][" + type.name() + "]" + canShow;
        }
    }

    private ArrayList<PrecacheEvent> events = new ArrayList<PrecacheEvent>();
    /**
     * Set to 20 by the constructor; addEvent uses it to bound the list.
     */
    private final int maxSize;

    public PrecacheLog() {
        maxSize = 20;
    }

    public void clear() {
        events = new ArrayList<PrecacheEvent>();
    }

    public void addEvent(PrecacheEvent event) {
        if (!ChangKoehan.getInstance().isDebugEnabled()) {
            return;
        }
        // The test is size > maxSize, so with maxSize 20 an event is still accepted at 20 entries,
        // and the list stops growing at 21.
        if (this.events == null || event == null || this.events.size() > maxSize) {
            return;
        }
        // Skip consecutive duplicates (SHOW events are always kept)
        if (this.events.size() != 0) {
            if (event.type == EventType.CAN_SHOW) {
                // A CAN_SHOW repeats the previous entry only if both are CAN_SHOW with the same
                // result, so true followed by false is kept.
                if (this.events.get(this.events.size() - 1).type == EventType.CAN_SHOW && event.canShow == this.events.get(this.events.size() - 1).canShow) {
                    return;
                }
            } else if (event.type != EventType.SHOW && event.type == this.events.get(this.events.size() - 1).type) {
                return;
            }
        }
        this.events.add(event);
    }

    public void flush() {
        if (!ChangKoehan.getInstance().isDebugEnabled()) {
            return;
        }

        // An empty log sends no request.
        if (this.events.size() == 0) {
            return;
        }

        JSONObject data = null;
        try {
            data = toJson();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        String url = ChangKoehan.getInstance().getProcessBridge().getUrl("precache_log");
        Headers headers = ChangKoehan.getInstance().getProcessBridge().getRequestFactory().getBaseHeaders();

        ChangKoehan.getInstance().getProcessBridge().executeAsync(url, headers, 1, data.toString(), null, null);

        // The list is replaced right after the asynchronous call is made, so these events are not
        // kept in this object for a later flush.
        clear();
    }

    public JSONObject toJson() throws JSONException {

        JSONObject data = ChangKoehan.getInstance().getProcessBridge().getRequestFactory().buildConnectivityJson();
        JSONArray innerContentArray = new JSONArray();
        for (int i = 0; i < this.events.size(); i++) {
            PrecacheEvent event = this.events.get(i);
            if (event != null) {
                JSONObject json = new JSONObject();
                json.put("type", event.type.name());
                if (event.type == EventType.CAN_SHOW) {
                    json.put("return_canshow", event.canShow);
                }
                // Sends each event's age rather than its clock time: an event recorded at 1000 ms
                // and serialized at 1500 ms is sent as 500.
                json.put("timestamp", System.currentTimeMillis() - event.timestamp);

                innerContentArray.put(json);
            }
        }
        data.put("content", innerContentArray);
        return data;
    }
}
