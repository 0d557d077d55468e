/*
 * Reports when a recommendation placement becomes available or visible. Each notify call first
 * tells the optional local listener. It then builds a parameter map with the response id, a
 * session id from getSessionId, the app type and the api key, and posts it asynchronously through
 * a Retrofit service, only logging the outcome. init must run before any notify call, because
 * callbackHandler stays null until then.
 */
package com.cyratra.android.api;

import android.os.Handler;

import com.cyratra.android.utils.TaboolaLogger;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class PlacementNotifier {
    static final String LOG_TAG = PlacementNotifier.class.getSimpleName();
    private TaboolaEvents.EventListener visibilityListener;
    private String apiKey;
    private int sessionTimeoutSeconds = 300;
    private boolean sessionStarted = false;
    private String sessionKey = null;
    private PlacementCallback callbackHandler;
    private final String[] sessionIdHolder = new String[1];
    private long sessionTimestamp = 0;
    /**
     * Built eagerly during class initialization. Its field initializers include new Handler(),
     * which needs a Looper on the thread that first loads this class.
     */
    private static final PlacementNotifier instance = new PlacementNotifier();
    private Handler handler = new Handler();
    private Map<String,Object> extraParams = new HashMap<>();

    private PlacementNotifier() {
    }

    public static PlacementNotifier getInstance() {
        return instance;
    }

    /**
     * Sets the api key sent with each notification and the address of the recommendation server,
     * e.g. "https://host/path/"; call it before any recommendation view is attached.
     */
    public void init(String apiKey, String serverUrl) {
        this.apiKey = apiKey;
        // Retrofit.Builder.baseUrl rejects a base URL whose path does not end in '/'. Calling init
        // again replaces both the key and the service.
        callbackHandler = new Retrofit.Builder().baseUrl(serverUrl).build().create(PlacementCallback.class);
    }

    public void setEventListener(TaboolaEvents.EventListener listener) {
        visibilityListener = listener;
    }

    /**
     * Returns "init" unless a session id is stored and sessionTimestamp is at most one hour
     * (3,600,000 ms) old, inclusive. With timestamp T, a call at T+3,600,000 returns the id and a
     * call at T+3,600,001 returns "init". Reads happen under the holder array's lock.
     */
    private String getSessionId() {
        synchronized (sessionIdHolder) {
            if (sessionIdHolder[0] == null) {
                return "init";
            }
            boolean recentSession = System.currentTimeMillis() <= sessionTimestamp + 60*60*1000;
            if (recentSession) {
                return sessionIdHolder[0];
            } else {
                return "init";
            }
        }
    }

    /**
     * The listener fires synchronously before the request is queued, so it runs even when the
     * request later fails. enqueue returns at once, and the callbacks run later.
     */
    void notifyPlacementAvailable(String id) {
        if (visibilityListener != null) {
            visibilityListener.onPlacementAvailable();
        }
        Map<String, Object> params = new HashMap<>();
        params.put("response.id", id);
        params.put("response.session", getSessionId());
        params.put("app.type", "mobile");
        params.put("app.apikey", apiKey);
        callbackHandler.postPlacementAvailable(params).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // isSuccessful covers 2xx codes. Any other code is logged as a failure with that
                // code, and there is no retry.
                if (response.isSuccessful()) {
                    TaboolaLogger.debug(LOG_TAG, "onPlacementAvailable notification successfully sent");
                } else {
                    TaboolaLogger.error(LOG_TAG, "onPlacementAvailable notification failed " + response.code());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {

                // Network or conversion errors end up here, and only their message is logged.
                TaboolaLogger.error(LOG_TAG, "onPlacementAvailable notification failed " + t.getMessage());
            }
        });
    }
    /**
     * Same flow as notifyPlacementAvailable, aimed at postPlacementVisible and the listener's
     * onPlacementVisible.
     */
    void notifyPlacementVisible(String id) {
        if (visibilityListener != null) {
            visibilityListener.onPlacementVisible();
        }
        Map<String, Object> params = new HashMap<>();
        params.put("response.id", id);
        params.put("response.session", getSessionId());
        params.put("app.type", "mobile");
        params.put("app.apikey", apiKey);
        callbackHandler.postPlacementVisible(params).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    TaboolaLogger.debug(LOG_TAG, "onPlacementVisible notification successfully sent");
                } else {
                    TaboolaLogger.error(LOG_TAG, "onPlacementVisible notification failed " + response.code());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {

                TaboolaLogger.error(LOG_TAG, "onPlacementVisible notification failed " + t.getMessage());
            }
        });
    }
}
