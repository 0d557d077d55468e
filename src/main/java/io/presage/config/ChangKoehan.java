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

/**
 * Process-wide settings singleton holding tuning values, filter sets and the resolved advertising
 * id. Setters store the given references without copying them.
 */
public class ChangKoehan {

    private float cacheMultiplier = 3;
    private float refreshDelay = 3;
    private float scale = 3;
    private int maxRetries = 3;
    private int minInterval = 1;
    private long timeoutSeconds = 30;
    private int maxAttempts = 3;
    private int priority = 1;
    private long cacheDurationSeconds = 180;
    private long sampleSize = 50;
    private boolean debugEnabled = false;
    private ChoiBounge processBridge;
    private AdSessionListener deviceHelper;
    private volatile boolean initialized = false;
    private static ChangKoehan instance;
    private volatile String advertisingId;
    List<String> urls;
    private Set<String> whitelist = new HashSet<>();
    private Set<String> blacklist;
    private Set<String> exclusions;

    private ChangKoehan() {

    }

    /**
     * Created lazily on first call; the null check is not synchronized, so the first access should
     * come from one thread.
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

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public void setTimeoutSeconds(long timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    public void init(final Context appContext, BenimaruNikaido type, final InitListener listener) {
        // initialized turns true only at the end of the background thread, so this early return
        // applies only after that work is done.
        if (initialized) {
            return;
        }

        // Replaces any list set through setUrls before init.
        urls = new ArrayList<>();

        // The bridge and the background thread use the application context rather than the
        // caller's context.
        final Context context = appContext.getApplicationContext();

        // Any other type falls back to the same construction as SERVICE_PROCESS and logs a
        // warning.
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
                // Runs off the calling thread, so onInitialized is also invoked on this background
                // thread.
                processBridge.setApiKey(new String[]{PresageProvider.getApiKey(context)});
                try {
                    AdvertisingIdHelper.AdvertisingIdInfo adId = AdvertisingIdHelper.getAdvertisingInfo(context);
                    advertisingId = adId.getAdvertisingId();
                    // A null id is treated as a failure, so the device id fallback covers both
                    // errors and null results.
                    if (advertisingId == null) {
                        throw new Exception("aaid is null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    advertisingId = DeviceIdProvider.getDeviceId(context);
                }
                // The bridge gets the user id before initialized becomes true and before the
                // listener is called.
                processBridge.setUser(advertisingId);
                initialized = true;
                if (listener != null) {
                    listener.onInitialized();
                }
            }
        }).start();
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    public void setWhitelist(Set<String> whitelist) {
        this.whitelist = whitelist;
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public List<String> getUrls() {
        return urls;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setMinInterval(int minInterval) {
        this.minInterval = minInterval;
    }

    public void setCacheDurationSeconds(long cacheDurationSeconds) {
        this.cacheDurationSeconds = cacheDurationSeconds;
    }

    public void setBlacklist(Set<String> blackList) {
        this.blacklist = blackList;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public void setCacheMultiplier(float cacheMultiplier) {
        this.cacheMultiplier = cacheMultiplier;
    }

    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    public void setSampleSize(long sampleSize) {
        this.sampleSize = sampleSize;
    }

    public void setExclusions(Set<String> exclusions) {
        this.exclusions = exclusions;
    }

    public int getMinInterval() {
        return minInterval;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public long getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public int getPriority() {
        return priority;
    }

    public long getCacheDurationSeconds() {
        return cacheDurationSeconds;
    }

    public long getSampleSize() {
        return sampleSize;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public float getRefreshDelay() {
        return refreshDelay;
    }

    public float getScale() {
        return scale;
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

    public float getCacheMultiplier() {
        return cacheMultiplier;
    }

    public Set<String> getWhitelist() {
        return whitelist;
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
