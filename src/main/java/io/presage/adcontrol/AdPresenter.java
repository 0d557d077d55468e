/*
 * Shows a sequence of ads from a JSON response one after another, forwarding lifecycle events to a
 * StatusListener and a window Listener. loadAds stores the window and calls parseAds. parseAds
 * validates the JSON, rewrites each ad's application permissions, deserializes the ads and shows
 * the first. showAd sends multi-webview-style ads to renderAd, which builds an AdInstance and
 * listens for HIDE, SHOW and CLICK broadcasts. Other ads go through AdLoader, which reports close
 * and open events. A close event or a HIDE broadcast moves to the next ad, and the status listener
 * hears only about the last ad.
 */
package io.presage.adcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.presage.Listener;
import io.presage.actions.Action;
import io.presage.actions.ActionFactory;
import io.presage.ads.Ad;
import io.presage.ads.AdFactory;
import io.presage.ads.AdInstance;
import io.presage.ads.AdLoader;
import io.presage.adapter.GsonFactory;
import io.presage.cache.AdEventListener;
import io.presage.cache.CampaignFileCache;
import io.presage.cache.Logger;
import io.presage.cache.MainThread;
import io.presage.cache.TrackingEvent;
import io.presage.callbacks.StatusListener;
import io.presage.config.ChoiBounge;
import io.presage.formats.GoroDaimon;
import io.presage.geometry.AdParam;
import io.presage.helper.AdSessionListener;
import io.presage.jsonutil.JsonList;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdPresenter{

    private Context context;
    private ChoiBounge client;
    private String adId;
    /**
     * Ads in the order of the JSON "ad" array.
     */
    private Ad[] ads;

    /**
     * Gets onReady when an ad starts; on the first close it gets onError and is cleared, so later
     * ads do not notify it.
     */
    private Listener adWindow;
    private StatusListener listener;
    private AdSessionListener helper;
    /**
     * Raw response; showAd reads AdLoader entries straight from its "ad" array.
     */
    private JSONObject json;
    private AdLoader loader;

    /**
     * Number of ads not yet closed, counting the current one; -1 until parseAds runs.
     * Status-listener callbacks fire only when it is 1, the last ad. With 3 ads it goes 3, 2, 1 as
     * ads[0], ads[1] and ads[2] are shown.
     */
    private int index =-1;
    public AdPresenter(Context context, ChoiBounge client, AdSessionListener helper, String id, StatusListener listener, AdLoader loader) {
        this.adId = id;
        this.context = context;
        this.listener = listener;
        this.loader = loader;
        this.client = client;
        this.helper = helper;
    }

    private void showAd(final Ad ad) {
        if(!isMultiWebview(ad)) {
            try {
                loader
                        .load(context, client, json.getJSONArray("ad").getJSONObject(ads.length - index), new AdEventListener() {
                            @Override
                            public void onEvent(TrackingEvent event) {
                                String eventName = event.getName();
                                if (eventName.equals("close")) {

                                    if (AdPresenter.this.listener != null && index==1) {
                                        AdPresenter.this.listener.onClosed();
                                    }
                                    if(adWindow!=null) {
                                        adWindow.onError();
                                        adWindow =null;
                                    }
                                    // Advancing: index drops, and the next ad is shown while any
                                    // remain; after the last close index reaches 0 and nothing
                                    // more is shown.
                                    index--;
                                    if(index >0)
                                    showAd(ads[ads.length - index]);

                                } else if (eventName.equals("open") && AdPresenter.this.listener != null && index==1) {
                                    AdPresenter.this.listener.onDisplayed();
                                }
                            }
                        })
                        .start();

                // Runs right after the loader starts, before any of its events arrive.
                if (AdPresenter.this.listener != null && index==1) {
                    AdPresenter.this.listener.onLoadStarted();
                }
                if(adWindow==null) return;
                adWindow.onReady();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            Map map;
            try {
                // If the stored JSON cannot be turned into a Map, loading ends with onLoadFailed
                // and nothing is shown.
                map = new Gson().fromJson(json.toString(), Map.class);
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onLoadFailed();
                }
                return;
            }
            // The converted map is used only for this null check before rendering.
            if (map != null && ad != null) {
                try {
                    renderAd(ad);

                } catch (GoroDaimon e) {
                    // A GoroDaimon from renderAd is reported as a "video" error ad event carrying
                    // the campaign, advert and ad ids.
                    JsonList eventParams = new JsonList();
                    eventParams.putValue("type", "error");
                    eventParams.putValue("error_type", "video");
                    eventParams.putValue("error_message", e.getMessage());
                    ActionFactory actionFactory = ActionFactory.getInstance();
                    Action eventAction = actionFactory.create(
                            context,
                            client,
                            "send_event",
                            "send_ad_event",
                            eventParams
                    );
                    eventAction.putParams(ad.getCampaign() != null ? ad.getCampaign().getId() : null, ad.getAdvertId(), ad.getId());
                    eventAction.putParam("video", e.getMessage());
                    eventAction.run();
                    if (listener != null) {
                        listener.onLoadFailed();
                        return;
                    }

                }
                if (listener != null && index==1) {
                    listener.onLoadStarted();
                }
                if(adWindow!=null)
                adWindow.onReady();


            }

        }
    }

    /**
     * True for "multi_webviews" and "execute" formats, and for "launch_activity" when its "helper"
     * param is "multi_webviews"; these ads go through renderAd instead of AdLoader.
     */
    private boolean isMultiWebview(Ad ad){
        String type = ad.getParams().getName();
        String param = (String) ad.getParams().getParam("helper", String.class);
        if ("multi_webviews".equals(type) ||
                "execute".equals(type)||
                ("launch_activity".equals(type) &&
                "multi_webviews".equals(param))) {
            return true;
        } else
            return false;
    }

    // an empty ad list fails; a missing key, a malformed entry or a format without id or name fails at once
    private boolean isValidAdJson(JSONObject json){
        JSONArray ads;
        try {
            ads = json.getJSONArray("ad");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        // An empty array leaves this false, and the loop does not run to change it; any failing
        // entry breaks with false, so true means a non-empty array whose entries all pass.
        boolean valid = ads.length() != 0;
        for(int i = 0; i<ads.length();i++){
            JSONObject ad = null;
            try {
                ad = ads.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            if (
                    ad == null ||
                            ad.isNull("format") ||
                            ad.isNull("params") ||
                            ad.isNull("actions") ||
                            ad.isNull("id") ||
                            ad.isNull("name") ||
                            ad.isNull("finish")
                    ) {
                Logger.warn("AdParser", "No ad to showAd... Missing Key");
                valid = false;
                break;
            }


            // These reads only check the types: "format" must be an object, and "params",
            // "actions" and "finish" must be arrays.
            try {
                JSONObject adFormat = ad.getJSONObject("format");
                JSONArray adParams = ad.getJSONArray("params");
                JSONArray adActions = ad.getJSONArray("actions");
                JSONArray adFinish = ad.getJSONArray("finish");
                if(adFormat.isNull("id")|| adFormat.isNull("name")){
                    valid=false;
                    break;
                } else {
                    valid=true;
                }
            } catch (JSONException e) {

                Logger.warn("AdParser", "No ad to showAd... Not a map or a List");
                valid = false;
                break;
            }


        }


        return valid;
    }

    private void renderAd(Ad ad) throws GoroDaimon {

        CampaignFileCache campaignManager = new CampaignFileCache(context);

        // A "served" event is sent only for ads that have a campaign and whose advert id has no
        // stored campaign.
        if (ad.getCampaign() != null && !campaignManager.campaignExists(ad.getAdvertId())) {
            JsonList eventParams = new JsonList();
            eventParams.putValue("type", "served");
            ActionFactory actionFactory = ActionFactory.getInstance();
            Action eventAction = actionFactory.create(
                    context,
                    client,
                    "send_event",
                    "send_ad_event",
                    eventParams
            );
            eventAction.putParams(ad.getCampaign().getId(), ad.getAdvertId(), ad.getId());
            eventAction.run();
        }
        AdParam feature = ad.getParams().findParam("is_video");
        // An enabled is_video param below Jelly Bean aborts rendering with GoroDaimon, which
        // showAd turns into an error event and onLoadFailed.
        if (feature != null && feature.isEnabled()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                throw new GoroDaimon(2);
            }
        }


        final AdInstance adInstance = AdFactory.getInstance().create("format").addFlags(1)
                .addFlags(16).build(context, client, helper.getPermissions(), ad, ad.getParams());
        // Reacts only to broadcasts that carry this ad's id. HIDE advances to the next ad like a
        // close event and unregisters; SHOW maps to onDisplayed and CLICK to onClicked, both only for
        // the last ad.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String adId = intent.getStringExtra("id");
                // Broadcasts for other ads, or any broadcast when this ad has no id, are ignored.
                if(ad.getId() ==null || !ad.getId().equals(adId)) return;
                String action = intent.getAction();
                if (action.equals("io.presage.ad.HIDE")) {
                    if (AdPresenter.this.listener != null && index==1) {
                        AdPresenter.this.listener.onClosed();
                    }
                    if(adWindow!=null) {
                        adWindow.onError();
                        adWindow =null;
                    }
                    index--;
                    if(index >0)
                        showAd(ads[ads.length - index]);
                    // The receiver is removed only on HIDE, after the next ad has been started;
                    // SHOW and CLICK keep it registered.
                    AdPresenter.this.context.unregisterReceiver(this);


                } else if(action.equals("io.presage.ad.SHOW")){
                    if (AdPresenter.this.listener != null && index==1) {
                        AdPresenter.this.listener.onDisplayed();
                    }
                } else if(action.equals("io.presage.ad.CLICK")){
                    if (AdPresenter.this.listener != null && index==1) {
                        AdPresenter.this.listener.onClicked();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("io.presage.ad.HIDE");
        filter.addAction("io.presage.ad.CLICK");
        filter.addAction("io.presage.ad.SHOW");
        // Registered before render is posted to the main thread, so the receiver is already in
        // place when rendering begins.
        this.context.registerReceiver(receiver, filter);
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                adInstance.render();
            }
        });
    }
    /**
     * Ad JSON that fails validation ends with onLoadFailed; a conversion failure returns without
     * any callback.
     */
    public void parseAds(JSONObject json){
        // Stored before validation because showAd reads AdLoader entries from this object by
        // position.
        this.json=json;
        if(!isValidAdJson(json)){
            if (AdPresenter.this.listener != null) {
                AdPresenter.this.listener.onLoadFailed();
            }
            return;
        }
        JsonObject map;
        try {
          // Converted into a Gson tree so the ads can be edited and deserialized with Gson.
          map  = (JsonObject) JsonParser.parseString(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }


        JsonArray adsArray = map.getAsJsonArray("ad");
        ads= new Ad[adsArray.size()];
        // Setting index to the count makes ads.length - index equal 0, so the first show reads the
        // first entry.
        index = ads.length;

        for(int i = 0; i<adsArray.size();i++){

            try {
                // Each "application" param gets its require_permissions replaced with the helper's
                // permissions JSON before deserializing. An exception here skips the rest of the
                // rewrite for that ad, but the ad is still deserialized.
                JsonArray adparams = adsArray.get(i).getAsJsonObject().getAsJsonArray("params");
                if(adparams!=null)
                for(JsonElement param : adparams) {
                    if(param.getAsJsonObject().get("name").getAsString().equals("application")){

                        JsonObject applicationParam = param.getAsJsonObject().get("value").getAsJsonObject();
                        applicationParam.remove("require_permissions");
                        applicationParam.add("require_permissions",new Gson().toJsonTree(helper.getPermissionsJson()));

                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            Ad ad =  GsonFactory.createGson(context,helper.getPermissions()).fromJson(adsArray.get(i), Ad.class);
            ads[i] = ad;

        }
        // Only the first ad starts here; later ones start from close events or HIDE broadcasts.
        showAd(ads[0]);
    }
    public void loadAds(JSONObject json, Listener window){
        // Set before parsing because showAd calls the window's onReady during parseAds.
        adWindow = window;
        parseAds(json);
    }

}
