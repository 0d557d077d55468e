package io.presage.ads;

import android.content.Context;

import io.presage.actions.Action;
import io.presage.actions.ActionFactory;
import io.presage.cache.AdEventListener;
import io.presage.cache.CampaignFileCache;
import io.presage.cache.Logger;
import io.presage.cache.MainThread;
import io.presage.cache.TrackingEvent;
import io.presage.config.ChoiBounge;
import io.presage.formats.Format;
import io.presage.formats.FormatFactory;
import io.presage.helper.Permissions;
import io.presage.jsonutil.JsonList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An ad of the advert page's path, read from its JSON: it shows in the format its JSON names, tells
 * its listener "open" and "close", and sends its events to the ad server.
 */
public abstract class BaseAd implements AdContainer {
    public static final String TAG = BaseAd.class.getSimpleName();

    protected final Context context;
    protected final Permissions permissions;
    protected final ChoiBounge client;
    protected final JSONObject rawAd;
    private final AdEventListener eventListener;
    private Format format;

    public BaseAd(Context context, Permissions permissions, ChoiBounge client, JSONObject rawAd,
            AdEventListener eventListener) {
        this.context = context;
        this.permissions = permissions;
        this.client = client;
        this.rawAd = rawAd;
        this.eventListener = eventListener;
    }

    @Override
    public Format getFormat() {
        return format;
    }

    public AdEventListener getEventListener() {
        return eventListener;
    }

    public abstract void onClose();

    public abstract void onClick();

    /**
     * On the main thread: makes the format, whose files are the campaign's cache folder, tells
     * "open" and shows it. An ad whose format can't be made closes at once.
     */
    public void start() {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                try {
                    format = FormatFactory.getInstance().createFormat(context, permissions,
                            context.getFilesDir() + CampaignFileCache.CACHE_DIR + rawAd.optString("campaign_id"),
                            rawAd.getJSONObject("format").getString("name"), BaseAd.this, getParams());
                } catch (Exception e) {
                    Logger.error(TAG, "no format for ad " + rawAd.optString("id"), e);
                    trackEvent("close");
                    return;
                }
                trackEvent("open");
                format.show();
            }
        });
    }

    @Override
    public void trackEvent(String event) {
        if (eventListener != null) {
            eventListener.onEvent(TrackingEvent.create(event));
        }
    }

    /**
     * Sends the event to the ad server with the ad's ids.
     */
    @Override
    public void dispatch(String event) {
        JsonList eventParams = new JsonList();
        eventParams.putValue("type", event);
        Action action = ActionFactory.getInstance().create(context, client, "send_event", "send_ad_event", eventParams);
        action.putParams(rawAd.optString("campaign_id"), getAdvertId(), rawAd.optString("id"));
        action.run();
    }

    @Override
    public String getAdvertId() {
        return rawAd.optString("advert_id", rawAd.optString("id"));
    }

    @Override
    public JsonList getParams() {
        return new JsonList(rawAd.optJSONArray("params"));
    }

    @Override
    public JSONArray getActions() {
        return rawAd.optJSONArray("actions");
    }
}
