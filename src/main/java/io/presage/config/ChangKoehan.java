/*
 * Holds ad settings for the whole process in one lazily created instance: limits, delays, periods,
 * precache counts, a URL list and string sets, each with a setter and getter. init picks the
 * process bridge mode from the process type and sets up the session helper. It then starts a
 * background thread that gives the bridge the API key, resolves the advertising id (falling back
 * to the device id), and sets that id as the bridge's user. Only after that does it mark the
 * instance initialized and call the listener. Code that needs the id or the bridge's user should
 * wait for onInitialized or check isInitialized.
 */
package io.presage.config;

import android.content.Context;

import com.cyratra.android.utils.AdvertisingIdHelper;

import io.presage.cache.DeviceIdProvider;
import io.presage.cache.Logger;
import io.presage.helper.AdSessionListener;
import io.presage.provider.PresageProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChangKoehan {

    private float adSyncIntervalSeconds = 3;
    private float refreshDelay = 3;
    private float cancelDelay = 3;
    private int maxLoads = 3;
    private int defaultAdsToPrecache = 1;
    private long timeoutSeconds = 30;
    private int maxShows = 3;
    private int maxAdsToPrecache = 1;
    private long showPeriodSeconds = 180;
    private long loadPeriodSeconds = 50;
    private boolean debugEnabled = false;
    private ChoiBounge processBridge;
    private AdSessionListener deviceHelper;
    /**
     * The background thread writes this flag and other threads read it, so it is volatile. It
     * becomes true only after the bridge has its user.
     */
    private volatile boolean initialized = false;
    private static ChangKoehan instance;
    private volatile String advertisingId;
    /**
     * On every init run that is not skipped, this is replaced with a new empty list. Before that,
     * it is null unless setUrls was called.
     */
    List<String> urls;
    /**
     * allowedMethods starts as an empty set, while blacklist and exclusions stay null until their
     * setters run.
     */
    private Set<String> allowedMethods = new HashSet<>();
    private Set<String> blacklist;
    private Set<String> exclusions;

    private ChangKoehan() {

    }

    /**
     * The instance is created on the first call, and every later call returns that same object.
     */
    public static ChangKoehan getInstance() {
        if (instance == null) {
            instance = new ChangKoehan();
        }
        return instance;
    }

    public void setRefreshDelay(float refreshDelay) {
        this.refreshDelay = refreshDelay;
    }

    public void setMaxLoads(int maxLoads) {
        this.maxLoads = maxLoads;
    }

    public void setTimeoutSeconds(long timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * init does nothing once initialized is true. Before the background thread sets the flag, a
     * repeated call runs the whole setup again.
     */
    public void init(final Context appContext, BenimaruNikaido type, final InitListener listener) {
        if (initialized) {
            return;
        }

        urls = new ArrayList<>();

        // Using the application context means the bridge and the thread keep no reference to the
        // caller's Activity or Service.
        final Context context = appContext.getApplicationContext();

        // Only APP_PROCESS builds the bridge with false. SERVICE_PROCESS and the default branch
        // both pass true.
        switch (type) {
            case APP_PROCESS:
                processBridge = new ChoiBounge(context, false);
                break;
            case SERVICE_PROCESS:
                processBridge = new ChoiBounge(context, true);
                break;
            default:
                processBridge = new ChoiBounge(context, true);
                Logger.warn(TAG, "init type is not good");
                break;
        }

        deviceHelper = new AdSessionListener();
        deviceHelper.init(appContext, context.getPackageName());

        // Resolves the advertising id on a background thread, falling back to the device id.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The API key is set before the user, so both are on the bridge by the time
                // initialized turns true.
                processBridge.setApiKey(new String[]{PresageProvider.getApiKey(context)});
                try {
                    AdvertisingIdHelper.AdvertisingIdInfo adId = AdvertisingIdHelper.getAdvertisingInfo(context);
                    advertisingId = adId.getAdvertisingId();
                    // A null id is thrown as an exception, so it takes the same device-id fallback
                    // as a lookup failure.
                    if (advertisingId == null) {
                        throw new Exception("aaid is null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    advertisingId = DeviceIdProvider.getDeviceId(context);
                }
                // The order here matters: set the user, then the flag, then the callback.
                // Listeners and isInitialized callers can then rely on the bridge already having
                // the resolved id.
                processBridge.setUser(advertisingId);
                initialized = true;
                if (listener != null) {
                    listener.onInitialized();
                }
            }
        }).start();
    }

    /**
     * This only replaces the stored id; it does not update the user already set on the bridge.
     */
    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    public void setAllowedMethods(Set<String> allowedMethods) {
        this.allowedMethods = allowedMethods;
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public List<String> getUrls() {
        return urls;
    }

    public void setCancelDelay(float cancelDelay) {
        this.cancelDelay = cancelDelay;
    }

    public void setDefaultAdsToPrecache(int defaultAdsToPrecache) {
        this.defaultAdsToPrecache = defaultAdsToPrecache;
    }

    public void setShowPeriodSeconds(long showPeriodSeconds) {
        this.showPeriodSeconds = showPeriodSeconds;
    }

    public void setBlacklist(Set<String> blackList) {
        this.blacklist = blackList;
    }

    public int getMaxLoads() {
        return maxLoads;
    }

    public void setAdSyncIntervalSeconds(float adSyncIntervalSeconds) {
        this.adSyncIntervalSeconds = adSyncIntervalSeconds;
    }

    public void setMaxShows(int maxShows) {
        this.maxShows = maxShows;
    }

    public void setLoadPeriodSeconds(long loadPeriodSeconds) {
        this.loadPeriodSeconds = loadPeriodSeconds;
    }

    public void setExclusions(Set<String> exclusions) {
        this.exclusions = exclusions;
    }

    public int getDefaultAdsToPrecache() {
        return defaultAdsToPrecache;
    }

    public void setMaxAdsToPrecache(int maxAdsToPrecache) {
        this.maxAdsToPrecache = maxAdsToPrecache;
    }

    public long getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public int getMaxShows() {
        return maxShows;
    }

    public int getMaxAdsToPrecache() {
        return maxAdsToPrecache;
    }

    public long getShowPeriodSeconds() {
        return showPeriodSeconds;
    }

    public long getLoadPeriodSeconds() {
        return loadPeriodSeconds;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public float getRefreshDelay() {
        return refreshDelay;
    }

    public float getCancelDelay() {
        return cancelDelay;
    }

    public ChoiBounge getProcessBridge() {
        return processBridge;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public interface InitListener {
        void onInitialized();
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public float getAdSyncIntervalSeconds() {
        return adSyncIntervalSeconds;
    }

    public Set<String> getAllowedMethods() {
        return allowedMethods;
    }

    public Set<String> getBlacklist() {
        return blacklist;
    }

    public Set<String> getExclusions() {
        return exclusions;
    }

    public enum BenimaruNikaido {
        APP_PROCESS, SERVICE_PROCESS
    }

    public static final String TAG = ChangKoehan.class.getSimpleName();
}
