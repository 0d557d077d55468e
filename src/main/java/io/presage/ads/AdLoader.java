package io.presage.ads;

import android.content.Context;

import io.presage.cache.AdEventListener;
import io.presage.config.ChoiBounge;
import io.presage.helper.AdSessionListener;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes the ads of the advert page's path and keeps each under its advert id, where the page finds
 * it.
 */
public class AdLoader {

    private static AdLoader instance;

    private final Map<String, BaseAd> ads = new ConcurrentHashMap<>();

    public static synchronized AdLoader getInstance(Context context) {
        if (instance == null) {
            instance = new AdLoader();
        }
        return instance;
    }

    public AdContainer getAd(String advertId) {
        return ads.get(advertId);
    }

    /**
     * The ad, with the permissions the app declares, kept under its advert id (its id without one).
     */
    public BaseAd load(Context context, ChoiBounge client, JSONObject rawAd, AdEventListener listener) {
        AdSessionListener app = new AdSessionListener();
        app.init(context, context.getPackageName());
        BaseAd ad = new InteractiveAd(context, app.getPermissions(), client, rawAd, listener);
        ads.put(ad.getAdvertId(), ad);
        return ad;
    }
}
