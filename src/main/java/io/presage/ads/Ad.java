package io.presage.ads;

import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonPrimitive;

import io.presage.actions.Action;
import io.presage.actions.ActionFactory;
import io.presage.adapter.GsonFactory;
import io.presage.cache.MainThread;
import io.presage.config.ChangKoehan;
import io.presage.formats.FormatData;
import io.presage.geometry.ActionSpec;
import io.presage.geometry.AdConfig;
import io.presage.geometry.AdParam;
import io.presage.jsonutil.JsonList;
import io.presage.views.ManagedWebView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An ad as the server sends it: id, name, format {id, name}, params [{name, value}], actions
 * [{name, type, params}], the events that finish it, campaign_id and advert_id. It is read with
 * GsonFactory's Gson.
 * Each event dispatched goes to the ad server as an ad event; "click" is also broadcast as
 * io.presage.ad.CLICK, and an event listed in finish closes the ad and hides its owner.
 */
public class Ad {

    private String id;
    private String name;
    private Map<String, String> format;
    private List<AdParam> params;
    private List<ActionSpec> actions;
    private List<String> finish;
    private String campaignId;
    private String advertId;

    private transient Context context;
    private transient Owner owner;
    private transient VideoSource videoSource;
    private transient boolean closed;
    private transient Map<String, Object> currentPage;

    public Ad(Context context) {
        this.context = context;
    }

    /**
     * Gives the video URL of the ad's layout.
     */
    public interface VideoSource {
        String getVideoUrl();
    }

    /**
     * What shows the ad: it gives the context the ad's events are sent with, and hides when the
     * ad closes.
     */
    public interface Owner {
        Context getContext();

        void hide();
    }

    public static class Campaign {
        private final String id;

        Campaign(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * The items of an array param: the zones of the layout. Null without that param.
     */
    public static class ArrayParam {
        private final List<AdConfig> items;

        ArrayParam(List<AdConfig> items) {
            this.items = items;
        }

        public List<?> getItems() {
            return items;
        }
    }

    /**
     * An ad with no context of its own: its owner's is used.
     */
    public static Ad parse(String json) {
        return GsonFactory.createGson(null, null).fromJson(json, Ad.class);
    }

    public String getId() {
        return id;
    }

    public String getAdvertId() {
        return advertId;
    }

    public Campaign getCampaign() {
        return campaignId == null ? null : new Campaign(campaignId);
    }

    public FormatData getParams() {
        return new FormatData(format.get("name"), params);
    }

    public FormatData getFormatData() {
        return getParams();
    }

    public FormatData getParameters() {
        return getParams();
    }

    public Object getValue(String name, Class<?> type) {
        return getParams().get(name, type);
    }

    /**
     * Sets a param, replacing any of that name.
     */
    public void putValue(String name, String value) {
        params.remove(getParams().findParam(name));
        params.add(new AdParam(name, new JsonPrimitive(value)));
    }

    public ArrayParam getArray(String name) {
        AdConfig[] items = (AdConfig[]) getValue(name, AdConfig[].class);
        return new ArrayParam(items == null ? null : Arrays.asList(items));
    }

    /**
     * The action of that name, or null.
     */
    public ActionSpec getActionSpec(String actionName) {
        for (ActionSpec action : actions) {
            if (actionName.equals(action.getName())) {
                return action;
            }
        }
        return null;
    }

    public void setVideoSource(VideoSource videoSource) {
        this.videoSource = videoSource;
    }

    public String getVideoUrl() {
        return videoSource == null ? null : videoSource.getVideoUrl();
    }

    public void setOwner(Owner owner) {
        this.owner = owner;
    }

    public void dispatch(String event) {
        Context eventContext = owner != null ? owner.getContext() : context;
        JsonList eventParams = new JsonList();
        eventParams.putValue("type", event);
        Action action = ActionFactory.getInstance().create(eventContext,
                ChangKoehan.getInstance().getProcessBridge(), "send_event", "send_ad_event", eventParams);
        action.putParams(campaignId, advertId, id);
        action.run();
        if ("click".equals(event)) {
            eventContext.sendBroadcast(new Intent("io.presage.ad.CLICK").putExtra("id", id)
                    .setPackage(eventContext.getPackageName()));
        }
        if (finish != null && finish.contains(event)) {
            closed = true;
            if (owner != null) {
                final Owner closing = owner;
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        closing.hide();
                    }
                });
            }
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * The first page a zone finished loading: its zone's name, url and index. Null before.
     */
    public Object getCurrentPage() {
        return currentPage;
    }

    /**
     * Keeps the page as the current one. The last two arguments are passed null by the layout,
     * and nothing here reads them.
     */
    public void setCurrentPage(ManagedWebView view, String url, int pageIndex, Object reserved1, Object reserved2) {
        currentPage = new HashMap<String, Object>();
        currentPage.put("name", view.getName());
        currentPage.put("url", url);
        currentPage.put("index", pageIndex);
    }
}
