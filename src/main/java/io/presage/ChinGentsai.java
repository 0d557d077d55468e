/*
 * Runs an ad SDK's server exchanges: ad syncs for loading, checking and showing ads, interstitial
 * serving, EULA checks and acceptance, and a launch ping. Ad work runs on a private cached thread
 * pool. requestAdSync sends an ad_sync request, or reuses the last response within the configured
 * interval. prepareAdSyncResponse swaps asset URLs of already cached campaigns for local file
 * paths. precacheAds downloads the listed files and removes other campaigns, and displayAd hands
 * ads to the AdPresenter. The renderer reports back through this object's listener methods, and
 * every result reaches the single current ad or EULA listener through runnables posted to the
 * main-thread handler.
 */
package io.presage;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonArray;

import io.presage.ads.AdLoader;
import io.presage.adcontrol.AdCache;
import io.presage.adcontrol.AdPresenter;
import io.presage.cache.BackgroundExecutor;
import io.presage.cache.CampaignFileCache;
import io.presage.cache.Logger;
import io.presage.cache.PrecacheLog;
import io.presage.cache.ReasonMessages;
import io.presage.callbacks.StatusListener;
import io.presage.config.ChangKoehan;
import io.presage.config.BatchDownloader;
import io.presage.config.ResponseCallback;
import io.presage.helper.AdSessionListener;
import io.presage.helper.NetworkHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Headers;

/**
 * Passed as the callback object to AdPresenter in the constructor and to adRenderer.loadAds in
 * checkEula, so renderer events come back through the override methods below.
 */
public class ChinGentsai implements StatusListener, Listener {

    public static final String TAG = ChinGentsai.class.getSimpleName();

    private Context context;
    /**
     * Last prepared ad_sync response. requestAdSync returns it instead of calling the server while
     * the sync interval lasts, and CanShowTask and showAd read it right after requestAdSync
     * returns.
     */
    private JSONObject lastSyncResponse;
    /**
     * Set just before the request is built, so it marks when the last sync was attempted, not when
     * a response arrived.
     */
    private long lastSyncTime;
    private ExecutorService executor;
    private AdPresenter adRenderer;
    /**
     * Start times of accepted loadAds calls, oldest first, used as a sliding window by
     * isLoadRateLimited.
     */
    private LinkedList<Long> loadTimestamps;
    /**
     * Start times of accepted showAd calls, oldest first, guarded by this object's lock through
     * the two synchronized show-limit methods.
     */
    private LinkedList<Long> showTimestamps;
    private Handler handler;
    /**
     * AdCache built from the raw server text. It is replaced only when a real request is made, so
     * a reused response keeps the AdCache of the sync that produced it.
     */
    private AdCache adSyncData;
    private CampaignFileCache campaignCache;
    /**
     * Zero means unset, and requestAdSync then falls back to the configured default before sending
     * it.
     */
    private int adsToPrecache;
    /**
     * Sent as campaign_to_load in the next ad sync only, because requestAdSync clears it after
     * building the request.
     */
    private String campaignToLoad;
    /**
     * One listener shared by loadAds, showAd and serveInterstitial. Each call replaces it, and
     * posted callbacks reach whichever listener is set when they run, not the one set when they
     * were posted.
     */
    private AdListener adListener;
    private Listener eulaListener;
    private PrecacheLog cacheLogger = new PrecacheLog();

    /**
     * Values sent as ad_sync_type. toString gives the lowercase wire form, for example CAN_SHOW
     * becomes "can_show".
     */
    private enum KyoKusanagi {

        LOAD("load"), CAN_SHOW("can_show"), SHOW("show");

        private final String wireName;

        private KyoKusanagi(String name) {
            wireName = name;
        }

        @Override
        public String toString() {
            return wireName;
        }
    }

    /**
     * Names pool threads "Advertising #1", "Advertising #2" and so on. The counter is atomic
     * because the pool may create threads from several callers at once.
     */
    private final ThreadFactory threadFactory = new ThreadFactory() {

        private final AtomicInteger threadCounter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "Advertising #"
                    + threadCounter.getAndIncrement());
        }
    };

    /**
     * Constructor method for ChinGentsai class.
     * @param ctx the context
     */
    public ChinGentsai(Context ctx, AdSessionListener sessionListener) {
        // Keeps the application context, which lives as long as the process, instead of whatever
        // Activity or Service the caller passed.
        context = ctx.getApplicationContext();

        // Cached pool: idle threads are reused and new ones are made on demand, so blocking
        // network calls in separate tasks do not wait for each other.
        executor = Executors.newCachedThreadPool(threadFactory);
        // Bound to the main looper, so every notify method runs listener code on the UI thread
        // whatever thread raised the event.
        handler = new Handler(Looper.getMainLooper());

        adRenderer = new AdPresenter(context, ChangKoehan.getInstance().getProcessBridge(), sessionListener, "ad", this,
                AdLoader.getInstance(context));
        campaignCache = new CampaignFileCache(context);
        loadTimestamps = new LinkedList<Long>();
        showTimestamps = new LinkedList<Long>();
        adsToPrecache = 0;
        campaignToLoad = null;
    }

    /**
     * Blocking call: execute waits for the full response body, so it is only called from pool or
     * AsyncTask threads. For example, with a 30 s interval and a last sync 12 s ago, no request is
     * sent and the stored response is prepared again. Network and JSON errors propagate to the
     * caller's catch block.
     */
    private JSONObject requestAdSync(KyoKusanagi adSyncType) throws Exception {
        if (lastSyncResponse != null) {
            long now = System.currentTimeMillis();
            if (now - lastSyncTime < ChangKoehan.getInstance().getAdSyncIntervalSeconds() * 1000L) {
                Logger.debug(TAG, "lastAdSyncCall was "
                        + (now - lastSyncTime) / 1000L + "s ago");
                // Prepares the stored text again so campaigns cached since the last sync now get
                // local file paths. URLs already replaced are no longer found and stay as they
                // are.
                lastSyncResponse = prepareAdSyncResponse(lastSyncResponse
                        .toString());
                return lastSyncResponse;
            }
        }

        lastSyncTime = System.currentTimeMillis();

        if (this.adsToPrecache == 0) {
            // Reached when loadAds has not set a count yet, for example when canShowAd or showAd
            // runs first.
            this.adsToPrecache = ChangKoehan.getInstance().getDefaultAdsToPrecache();
        }
        JSONObject apiCall = ChangKoehan.getInstance().getProcessBridge().getRequestFactory().buildConnectivityJson();
        JSONObject apiCallContent = new JSONObject();
        apiCallContent.put("ad_sync_type", adSyncType.toString());
        // Tells the server which campaign folders already exist locally, as a plain array of
        // names.
        apiCallContent.put("cached", getCachedCampaignsJson());
        apiCallContent.put("ads_to_precache", adsToPrecache);
        if (campaignToLoad != null) {
            apiCallContent.put("campaign_to_load", campaignToLoad);
        }

        apiCall.put("content", apiCallContent);

        // Cleared after the request body is built, so a campaign is requested in one sync only,
        // even if that request then fails.
        this.campaignToLoad = null;
        String url = ChangKoehan.getInstance().getProcessBridge().getUrl("ad_sync");
        Headers headers = ChangKoehan.getInstance().getProcessBridge().getRequestFactory().getAuthHeaders();
        // The timeout is a setting on the shared bridge, so it is set again before each call,
        // since other calls in this class set it too.
        ChangKoehan.getInstance().getProcessBridge().setTimeout(ChangKoehan.getInstance().getTimeoutSeconds());

        String response = ChangKoehan.getInstance().getProcessBridge()
                .execute(url, headers, 1, apiCall.toString())
                .body().string();

        // Built before preparing the response, so prepareAdSyncResponse finds the new AdCache
        // instead of creating one.
        this.adSyncData = new AdCache(response);
        lastSyncResponse = prepareAdSyncResponse(response);
        this.cacheLogger.flush();
        return lastSyncResponse;
    }

    /**
     * Method designed to update and format the JSON response from the ad_sync.
     *
     * @param responseStr
     *            the ad_sync JSON response.
     * @return the adSyc JSON update.
     * @throws JSONException
     */
    private JSONObject prepareAdSyncResponse(String responseStr)
            throws JSONException {
        JSONObject response = new JSONObject(responseStr);
        // Lazily recreated so the method also works if it is called before the constructor state
        // is in place.
        if (campaignCache == null) {
            campaignCache = new CampaignFileCache(context);
        }

        // Only filled when missing. On a reused response it keeps the AdCache of the earlier sync,
        // whose assets match that text.
        if (adSyncData == null) {
            adSyncData = new AdCache(responseStr);
        }

        // Replacements accumulate across all ads, so each ad is copied from a re-parse of the
        // fully rewritten text. A '/' escaped as "\/" (JSONObject.toString writes it so) is
        // unescaped first, or the remote URLs would not be found in the text.
        String resp = responseStr.replace("\\/", "/");
        if (response.has("ad") && response.getJSONArray("ad").length() != 0) {
            JSONArray ads = response.getJSONArray("ad");
            for (int i = 0; i < ads.length(); i++) {
                // A missing or empty campaign_id aborts the whole preparation with a
                // JSONException, so requestAdSync fails instead of returning a partly rewritten
                // response.
                if (!ads.getJSONObject(i).has("campaign_id")) {
                    throw new JSONException(
                            "campaign_id key in ad object doesn't exist");
                }
                String campaignId = ads.getJSONObject(i).getString(
                        "campaign_id");
                if (campaignId.isEmpty()) {
                    throw new JSONException("campaign_id key is null");
                }
                // A null or empty folder name means the campaign is not cached yet, and that ad is
                // left as the server sent it.
                String name = campaignCache.getCampaignFileName(campaignId);
                if (name != null && !name.isEmpty()) {
                    JsonArray assets = adSyncData
                            .findAssets(campaignId);

                    BatchDownloader.DownloadRequest[] downloadRequests = campaignCache
                            .createFileEntries(assets, campaignId,
                                    name, false);

                    // One entry per asset of this campaign. Each replacement changes the whole
                    // text, not only this ad's part of it.
                    for (BatchDownloader.DownloadRequest downloadRequest : downloadRequests) {
                        // Slots of skipped URLs are null.
                        if (downloadRequest == null) {
                            continue;
                        }
                        resp = resp.replace(
                                downloadRequest.getUrl(),
                                "file://"
                                        + downloadRequest.getDirectory()
                                        + File.separator
                                        + downloadRequest.getFileName());
                    }
                    // Only slot i is copied from the re-parsed text. For example, with two cached
                    // ads, slot 0 is copied after ad 0's replacements, and slot 1 after both sets,
                    // since resp keeps every earlier replacement.
                    JSONObject jsonResp = new JSONObject(resp);
                    response.getJSONArray("ad").put(i,
                            jsonResp.getJSONArray("ad").getJSONObject(i));
                } else {
                    Logger.verbose(
                            "prepareAdSyncResponse",
                            "The campaign "
                                    + campaignId
                                    + " isn't in the cache folder yet");
                }
            }
        } else {
            Logger.warn(TAG, "ad key doesn't exist or is empty");
        }
        return response;
    }

    /**
     * Method designed to notify the ad failed to load
     *
     * @param reason
     *            int reason given by the api
     */
    private void notifyAdNotAvailable(final int reason) {
        // Does nothing when no listener is set at call time. The listener is checked again inside
        // the runnable, because clearListeners may run before the post executes.
        if (adListener != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The message index falls back to 1 for a reason outside the message table,
                    // while the original code is still passed on. For example, with 5 messages and
                    // reason 7, the listener gets code 7 with message 1.
                    int messageIndex = 1;
                    if (reason <= ReasonMessages.reasons.length - 1) {
                        if (reason >= 0) {
                            messageIndex = reason;
                        }
                    }
                    if (adListener != null) {
                        adListener.onAdNotAvailable(reason,
                                ReasonMessages.reasons[messageIndex]);
                    }

                }
            });
        }

    }

    /**
     * Method designed to display an adn from a previously adcall made. LOOK !
     * The method call the Ad Renderer directly. So don't call that if no ad
     * calls were made.
     *
     * @param adSync
     *            the previous adSync JSONObject
     */
    private void displayAd(JSONObject adSync) {
        // An ad sync with no ads reports reason 1. Any exception thrown while the renderer parses
        // the ads is reported as error 0 instead.
        try {
            if (!adSync.has("ad")
                    || adSync.getJSONArray("ad").length() == 0) {
                notifyAdNotAvailable(1);
                return;
            }
            adRenderer.parseAds(adSync);

        } catch (Exception e) {
            Logger.error("PresageAdvertising", "showAdFromAdSync", e);
            notifyAdError(0);
        }
    }

    /**
     * Method that should be called in each function that calls the Ad Sync to
     * make sure every ad in the adsync adResponse is cached.
     *
     * @param adSync
     *            the response from the previous ad sync
     * @param notifyListener
     *            to know if we must notify the listener or not
     */
    private void precacheAds(final JSONObject adSync,
            final boolean notifyListener) {
        // notifyListener gates every callback: a response with no "cache" entries, or a failure,
        // reports reason 1 only to callers that passed true.
        try {
            // Attempt to predownload all files mentioned in the adResponse
            if (adSync != null && adSync.has("cache")
                    && adSync.getJSONArray("cache").length() != 0) {

                // preload reports the outcome through the two callbacks below. Each callback only
                // reaches the listener when notifyListener is true.
                adSyncData.preload(context,
                        new AdCache.CacheListener() {

                            @Override
                            public void onCacheReady() {
                                if (notifyListener) {
                                    notifyAdLoaded();
                                }
                            }

                            @Override
                            public void onCacheIncomplete() {
                                if (notifyListener) {
                                    notifyAdNotAvailable(1);
                                }
                            }

                        });

            } else if (notifyListener) {
                notifyAdNotAvailable(1);
            }

            // Runs whether or not there was a cache list, keeping on disk only campaigns whose ids
            // appear in the current AdCache. It runs as soon as preload returns.
            this.campaignCache.deleteCampaignsExcept(adSyncData.getCampaignIds());

        } catch (Exception e) {
            Logger.error("PresageAdvertising", "precacheAdsFromAdSync", e);
            if (notifyListener) {
                notifyAdNotAvailable(1);
            }
        }
    }

    /**
     * Method designed to return an array of Json containing all the campaigns
     * cached.
     * @return a JSONArray of JSONObjects
     */
    private JSONArray getCachedCampaignsJson() {

        // Returns an empty array when nothing is cached, so the request always carries a "cached"
        // array.
        JSONArray cachedCampaigns = new JSONArray();
        ArrayList<String> campaignNames = campaignCache.listCampaignNames();

        if (campaignNames.size() < 1) {
            return cachedCampaigns;
        }

        for (String name : campaignNames) {
            cachedCampaigns.put(name);
        }
        return cachedCampaigns;
    }

    /**
     * Sliding window over loadTimestamps that also records the call when it is allowed. With 3
     * loads per 60 s and calls at 0, 10 and 20 s, a call at 30 s is refused and not recorded. A
     * call at 65 s drops 0 and records 65, leaving 10, 20, 65. Each call drops at most the oldest
     * entry.
     */
    private boolean isLoadRateLimited() {
        long currentTime = System.currentTimeMillis();
        long maxCallDuration = ChangKoehan.getInstance().getLoadPeriodSeconds() * 1000L;
        int maxCalls = ChangKoehan.getInstance().getMaxLoads();

        if (loadTimestamps.size() == 0) {
            loadTimestamps.addLast(currentTime);
            return false;
        }

        long oldestCall = loadTimestamps.getFirst();
        if (currentTime - oldestCall < maxCallDuration) {
            if (loadTimestamps.size() < maxCalls) {
                loadTimestamps.addLast(currentTime);
                return false;
            } else {
                return true;
            }
        } else {
            loadTimestamps.pollFirst();
            loadTimestamps.addLast(currentTime);
            return false;
        }
    }

    /**
     * Same window test as recordShowAndCheckLimit without recording anything, so CanShowTask can
     * check without using up a show. An empty list or an expired oldest entry means not limited.
     */
    private synchronized boolean isShowLimitReached() {
        long currentTime = System.currentTimeMillis();
        long maxDuration = ChangKoehan.getInstance().getShowPeriodSeconds() * 1000L;
        int maxCalls = ChangKoehan.getInstance().getMaxShows();

        if (showTimestamps.size() == 0) {
            return false;
        }

        long oldestCall = showTimestamps.getFirst();
        if (currentTime - oldestCall < maxDuration) {
            if (showTimestamps.size() < maxCalls) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Checks and records a show in one synchronized step, so it cannot interleave with
     * isShowLimitReached on another thread. A refused call is not recorded, and an accepted call
     * after the window expired replaces the oldest entry.
     */
    private synchronized boolean recordShowAndCheckLimit() {
        long currentTime = System.currentTimeMillis();
        long maxDuration = ChangKoehan.getInstance().getShowPeriodSeconds() * 1000L;
        int maxCalls = ChangKoehan.getInstance().getMaxShows();

        if (showTimestamps.size() == 0) {
            showTimestamps.addLast(currentTime);
            return false;
        }

        long oldestCall = showTimestamps.getFirst();
        if (currentTime - oldestCall < maxDuration) {
            if (showTimestamps.size() < maxCalls) {
                showTimestamps.addLast(currentTime);
                return false;
            } else {
                return true;
            }
        } else {
            showTimestamps.pollFirst();
            showTimestamps.addLast(currentTime);
            return false;
        }
    }

    /**
     * Renderer callbacks are forwarded under different names: load started becomes available, load
     * failed becomes not available (reason 1), onClosed becomes closed, onClicked becomes clicked,
     * and onDisplayed becomes displayed.
     */
    @Override
    public void onLoadStarted() {
        notifyAdAvailable();
    }

    @Override
    public void onLoadFailed() {
        notifyAdNotAvailable(1);
    }

    @Override
    public void onClosed() {
        notifyAdClosed();
    }

    @Override
    public void onClicked() {
        notifyAdClicked();
    }

    @Override
    public void onDisplayed() {
        notifyAdDisplayed();
    }

    /**
     * The handler is set in the constructor, so the null check only guards against later changes.
     * An exception thrown by the listener is caught and logged as a warning.
     */
    private void notifyAdAvailable() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (adListener != null) {
                            adListener.onAdAvailable();
                        }
                    } catch (Exception e) {
                        Logger.warn(TAG,
                                "mIADHandler was NULL (onAdAvailable)");
                    }
                }
            });
        }
    }

    private void notifyAdLoaded() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (adListener != null) {
                            adListener.onAdLoaded();
                        }
                    } catch (Exception e) {
                        Logger.warn(TAG,
                                "mIADHandler was NULL (onAdLoaded)");
                    }
                }
            });
        }
    }

    private void notifyAdClosed() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (adListener != null) {
                            adListener.onAdClosed();
                        }
                    } catch (Exception e) {
                        Logger.warn(TAG,
                                "mIADHandler was NULL (onAdClosed)");
                    }
                }
            });
        }
    }

    /**
     * Unlike its neighbours, it checks the listener before posting instead of checking the
     * handler, and it has no try block, so an exception from onAdClicked reaches the main looper.
     */
    private void notifyAdClicked() {
        if (adListener != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (adListener != null) {
                        adListener.onAdClicked();
                    }
                }
            });
        }
    }

    private void notifyAdDisplayed() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (adListener != null) {
                            adListener.onAdDisplayed();
                        }
                    } catch (Exception e) {
                        Logger.warn(TAG,
                                "mIADHandler was NULL (onAdDisplayed)");
                    }
                }
            });
        }
    }

    /**
     * Error codes used in this class: 0 for a failed load, show or display, and 3 for a refused
     * call by load or show rate limits.
     */
    private void notifyAdError(final int errorCode) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (adListener != null) {
                            adListener.onAdError(errorCode);
                        }
                    } catch (Exception e) {
                        Logger.warn(TAG,
                                "mIADHandler was NULL (onAdError)");
                    }
                }
            });
        }
    }

    /**
     * Runs the availability check off the calling thread. canShowAd waits for its result with a
     * timeout.
     */
    private class CanShowTask extends AsyncTask<Void, Void, Boolean> {

        protected Boolean canShow(Void... params) {

            try {

                // Returns false without a request when there is no network, leaving the sync state
                // as it is.
                if (!NetworkHelper.isConnected(context)) {
                    return false;
                }

                // The return value is not kept. The checks below read lastSyncResponse, which
                // requestAdSync sets on both of its paths.
                requestAdSync(KyoKusanagi.CAN_SHOW);

                if (executor != null) {
                    // Precaching is started in the pool without waiting for it and without
                    // listener callbacks, so files that are missing now can make this check fail
                    // while they download.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                precacheAds(lastSyncResponse, false);
                            } catch (Exception e) {
                                Logger.error("PresageAdvertising", "CanShowTask", e);
                            }
                        }
                    });
                }

                // Checked after the sync, so the request and precaching happen even when the show
                // limit is reached.
                if (isShowLimitReached()) {
                    return false;
                }

                JSONObject response = lastSyncResponse;
                if (response == null
                        || !response.has("ad")
                        || response.getJSONArray("ad")
                        .length() < 1) {
                    return false;
                }

                // Every ad must pass: an id and a campaign_id that are present and not null, and
                // all asset files on disk. The first ad that fails makes the whole answer false.
                for (int i = 0; i < response.getJSONArray("ad").length(); i++) {
                    JSONObject ad = response.getJSONArray("ad")
                            .getJSONObject(i);

                    if (!ad.has("id")) {
                        return false;
                    }
                    if (ad.isNull("id")) {
                        return false;
                    }

                    if (!ad.has("campaign_id")) {
                        return false;
                    }
                    if (ad.isNull("campaign_id")) {
                        return false;
                    }

                    String campaignId = ad.getString(
                            "campaign_id");
                    // Assets come from adSyncData, which matches lastSyncResponse because both are
                    // set by the same real sync.
                    JsonArray assets = adSyncData.findAssets(campaignId);
                    String[] parentPaths = campaignCache
                            .getParentPaths(assets);

                    if (!campaignCache.hasAllFiles(campaignId, parentPaths)) {
                        return false;
                    }

                }
            } catch (Exception e) {
                // Any error while syncing or checking counts as not showable.
                Logger.error("PresageAdvertising", "CanShowTask", e);
                return false;
            }

            return true;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return canShow(params);
        }
    }

    /**
     * Get the Benimaru Nikaydo cache logger.
     * @return the logger which contain cache logging
     */
    public PrecacheLog getCacheLogger() {
        return cacheLogger;
    }

    /**
     * Loads ads, precaching at most the configured maximum number of them.
     *
     * @param adsToPrecache
     *            the number of ads to precache, must be greater than 0.
     * @param listener
     *            the callback that have to be triggered.
     */
    public void loadAds(int adsToPrecache, AdListener listener) {
        // Counts below 1 are rejected with only a log warning, and the listener is not called.
        if (adsToPrecache < 1) {
            Logger.warn(TAG, "load was called with adsToPrecache="
                    + adsToPrecache + ". Must be > 0");
            return;
        }

        // Clamped to the configured maximum. For example, a request for 8 with a maximum of 5
        // stores 5.
        if (adsToPrecache > ChangKoehan.getInstance().getMaxAdsToPrecache()) {
            adsToPrecache = ChangKoehan.getInstance().getMaxAdsToPrecache();
        }
        this.adsToPrecache = adsToPrecache;
        this.adListener = listener;
        // Unlike the other failure paths, the listener is called right away on the caller's thread
        // instead of through the handler.
        if (!ChangKoehan.getInstance().isInitialized() || executor == null) {
            if (listener != null) {
                listener.onAdNotAvailable(1, ReasonMessages.reasons[1]);
            }
            return;
        }
        // Also records this call when it is allowed, so every accepted load counts toward the
        // limit.
        if (isLoadRateLimited()) {
            notifyAdError(3);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Loaded or not-available comes from precacheAds. The LOAD event is only logged
                // when the sync and precaching did not throw.
                try {
                    JSONObject adSyncResponse = requestAdSync(KyoKusanagi.LOAD);
                    precacheAds(adSyncResponse, true);
                    cacheLogger.addEvent(new PrecacheLog.PrecacheEvent(
                            PrecacheLog.EventType.LOAD));
                } catch (Exception e) {
                    Logger.error("PresageAdvertising", "load", e);
                    notifyAdError(0);
                }
            }
        });
    }

    /**
     * Call this method to request an interstitial ad from the server. The listener callbacks are posted on the
     * main thread.
     *
     * @param adListener
     *            the listener which defines callbacks for ad events.
     */
    public void serveInterstitial(AdListener adListener) {
        // Uses the ad_to_serve endpoint and skips the ad sync, the precaching and both rate
        // limits.
        this.adListener = adListener;
        if (!ChangKoehan.getInstance().isInitialized() || executor == null) {
            notifyAdNotAvailable(1);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject defaultApiCall = ChangKoehan.getInstance().getProcessBridge().getRequestFactory()
                        .buildConnectivityJson();
                JSONObject interstitialData;
                try {
                    interstitialData = new JSONObject();
                    interstitialData.put("type", "interstitial");
                    defaultApiCall.put("content", interstitialData);
                } catch (JSONException e) {
                    notifyAdNotAvailable(1);
                    Logger.error("PresageAdvertising", "adToServe", e);
                    return;
                }

                String url = ChangKoehan.getInstance().getProcessBridge().getUrl(
                        "ad_to_serve");
                Headers headers = ChangKoehan.getInstance().getProcessBridge().getRequestFactory()
                        .getAuthHeaders();
                ChangKoehan.getInstance().getProcessBridge().setTimeout(ChangKoehan.getInstance().getTimeoutSeconds());
                ChangKoehan.getInstance().getProcessBridge().executeAsync(url, headers, 1, defaultApiCall.toString(),
                    new ResponseCallback() {
                        @Override
                        public void onFailure(int statusCode, String responseString) {
                            notifyAdNotAvailable(1);
                        }
                        @Override
                        public void onSuccess(String responseString) {
                            try {
                                JSONObject response = new JSONObject(responseString);
                                // Only the first key of the response decides the outcome. An empty
                                // object makes next() throw, which the catch below reports as
                                // reason 1.
                                String responseType = response.keys().next();
                                if (responseType.equals("ad")) {
                                    adRenderer.parseAds(response);
                                } else if (responseType.equals("noad")) {
                                    // The server's own noad code is passed on, and
                                    // notifyAdNotAvailable maps unknown codes to message 1.
                                    int reason = response.getInt("noad");
                                    notifyAdNotAvailable(reason);
                                } else {
                                    notifyAdNotAvailable(1);
                                }
                            } catch (Exception e) {
                                Logger.error("PresageAdvertising", "adToServe onResponseReceived", e);
                                notifyAdNotAvailable(1);
                            }
                        }
                    }, null);
            }
        });
    }

    /**
     * Call this method to check the Eula acceptation status. The listener callbacks are posted on the main thread.
     *
     * @param listener
     *            the listener which defines callbacks for Eula events.
     */
    public void checkEula(Listener listener) {
        // Results go to eulaListener, except a failure to build the request body, which goes
        // through notifyAdNotAvailable to the ad listener.
        this.eulaListener = listener;
        if (!ChangKoehan.getInstance().isInitialized() || executor == null) {
            notifyEulaNotFound();
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject defaultApiCall = ChangKoehan.getInstance().getProcessBridge().getRequestFactory()
                        .buildConnectivityJson();
                JSONObject eulaData;
                try {
                    eulaData = new JSONObject();
                    eulaData.put("type", "eula");
                    defaultApiCall.put("content", eulaData);
                } catch (JSONException e) {
                    notifyAdNotAvailable(1);
                    Logger.error(TAG, e.getMessage(), e);
                    return;
                }

                String url = ChangKoehan.getInstance().getProcessBridge().getUrl(
                        "launch");
                Headers headers = ChangKoehan.getInstance().getProcessBridge().getRequestFactory()
                        .getAuthHeaders();
                ChangKoehan.getInstance().getProcessBridge().setTimeout(ChangKoehan.getInstance().getTimeoutSeconds());
                ChangKoehan.getInstance().getProcessBridge().executeAsync(url, headers, 1, defaultApiCall.toString(),
                    new ResponseCallback() {
                        @Override
                        public void onFailure(int statusCode, String responseString) {
                            notifyEulaNotFound();
                        }
                        @Override
                        public void onSuccess(String responseString) {
                            try {
                                JSONObject response = new JSONObject(responseString);
                                String responseType = response.keys().next();
                                // An "ad" response is passed to the renderer with this object as
                                // the callback, and the renderer reports back through onReady,
                                // onFinished or onError.
                                if (responseType.equals("ad")) {
                                    adRenderer.loadAds(response, ChinGentsai.this);
                                } else {
                                    notifyEulaNotFound();
                                }
                            } catch (Exception e) {
                                Logger.error(TAG, e.getMessage(), e);
                                notifyEulaNotFound();
                            }
                        }
                    }, null);
            }
        });
    }

    /**
     * Sends a launch event to the server.
     */
    public void sendLaunchEvent() {
        // Runs on the shared BackgroundExecutor rather than this object's pool, with empty
        // content, and ignores the server's answer.
        if (!ChangKoehan.getInstance().isInitialized()) {
            return;
        }

        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                JSONObject defaultApiCall = ChangKoehan.getInstance().getProcessBridge().getRequestFactory()
                        .buildConnectivityJson();
                JSONObject launchData = new JSONObject();
                try {
                    defaultApiCall.put("content", launchData);
                } catch (JSONException e) {
                    notifyAdNotAvailable(1);
                    Logger.error(TAG, e.getMessage(), e);
                    return;
                }

                String url = ChangKoehan.getInstance().getProcessBridge().getUrl(
                        "launch");
                Headers headers = ChangKoehan.getInstance().getProcessBridge().getRequestFactory()
                        .getAuthHeaders();
                ChangKoehan.getInstance().getProcessBridge().setTimeout(ChangKoehan.getInstance().getTimeoutSeconds());
                ChangKoehan.getInstance().getProcessBridge().executeAsync(url, headers, 1, defaultApiCall.toString(),
                    new ResponseCallback() {
                        @Override
                        public void onFailure(int statusCode, String responseString) {

                        }

                        @Override
                        public void onSuccess(String responseString) {
                        }

                    }, null);
            }
        });
    }

    /**
     * Surcharged method for loadAds that will use the default number of loaded
     * ads.
     *
     * @param listener
     *            the callback that have to be triggered.
     */
    public void loadAdsWithDefaults(AdListener listener) {
        // The default count still goes through loadAds' clamp to the configured maximum.
        loadAds(ChangKoehan.getInstance().getDefaultAdsToPrecache(), listener);
    }

    /**
     * Sends the EULA acceptance to the server and, on success, broadcasts a profile update.
     */
    public void acceptEula() {
        // Failures are only logged to Logcat, because this method has no listener.
        if (!ChangKoehan.getInstance().isInitialized() || executor == null) {
            Log.e("Presage", "Start first");
            return;
        }

        // Allowed only when the server configuration lists sendEulaAccepted among the permitted
        // methods.
        if (!ChangKoehan.getInstance().getAllowedMethods().contains("sendEulaAccepted")) {
            Log.e("Presage", "You can't use sendEulaAccepted method! Contact support if needed.");
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Build the default API call with a content field flagging
                // the EULA acceptance
                JSONObject defaultApiCall = ChangKoehan.getInstance().getProcessBridge().getRequestFactory()
                        .buildConnectivityJson();
                try {
                    JSONObject object = new JSONObject();
                    object.put("data_active", "yes");
                    defaultApiCall.put("content", object);
                } catch (JSONException e) {
                    Log.e("Presage", "Error occurs when accepting EULA");
                    return;
                }

                if (defaultApiCall == null) {
                    Log.e("Presage", "Error occurs when accepting EULA");
                    return;
                }

                String url = ChangKoehan.getInstance().getProcessBridge().getUrl("presage");
                Headers headers = ChangKoehan.getInstance().getProcessBridge().getRequestFactory()
                        .getAuthHeaders();
                // No timeout is set here, so the bridge uses whatever timeout was set last.
                ChangKoehan.getInstance().getProcessBridge().executeAsync(url, headers, 1,
                    defaultApiCall.toString(), new ResponseCallback() {
                        @Override
                        public void onFailure(int statusCode, String responseString) {
                            Log.e("Presage", "Error occurs when accepting EULA");
                        }
                        @Override
                        public void onSuccess(String responseString) {
                            // On success, broadcasts the profile-update action to receivers in the
                            // app.
                            context.sendBroadcast(new Intent(
                                "io.presage.receiver.action.UPDATE_PROFIG"));
                        }
                    }, null);
            }
        });
    }

    /**
     * Requests an ad sync for showing, precaches its files and displays the ads if the campaign of the first one
     * is already cached.
     *
     * @param listener
     *            : the listener which defines callbacks for ad events.
     */
    public void showAd(AdListener listener) {

        // The not-available callback is skipped when the listener is null, although the listener
        // is replaced either way.
        this.adListener = listener;
        if (!ChangKoehan.getInstance().isInitialized() || executor == null) {
            if (listener != null) {
                notifyAdNotAvailable(1);
            }
            return;
        }

        // The show is recorded before any network work, so attempts that later find no ad still
        // count toward the show limit.
        if (recordShowAndCheckLimit()) {
            notifyAdError(3);
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    requestAdSync(KyoKusanagi.SHOW);

                    boolean assetAvailable = false;
                    // Only the first ad's campaign is checked, and only for a cache folder, not
                    // for complete files. A missing campaign_id makes getString throw, which ends
                    // in error 0.
                    if (lastSyncResponse.has("ad")
                            && lastSyncResponse
                            .getJSONArray("ad")
                            .length() != 0
                            && lastSyncResponse
                            .getJSONArray("ad")
                            .getJSONObject(0) != null
                            && lastSyncResponse
                            .getJSONArray("ad")
                            .getJSONObject(0).getString("campaign_id") != null) {

                        assetAvailable = campaignCache
                                .campaignExists(lastSyncResponse
                                        .getJSONArray("ad")
                                        .getJSONObject(0)
                                        .getString("campaign_id"));
                    }

                    // Precaching runs on this same thread before display, without listener
                    // callbacks, and also deletes campaigns that are not in the current sync.
                    precacheAds(lastSyncResponse, false);

                    // Display Ad
                    if (assetAvailable) {
                        displayAd(lastSyncResponse);
                    } else {
                        notifyAdNotAvailable(1);
                    }
                } catch (Exception e) {
                    Logger.error("PresageAdvertising", "show", e);
                    notifyAdError(0);
                } finally {
                    try {
                        cacheLogger.addEvent(new PrecacheLog.PrecacheEvent(
                                PrecacheLog.EventType.SHOW));
                    } catch (Exception e) {
                        Logger.warn(TAG,
                                "Error during CacheLogger Feature");
                    }
                }
            }
        });
    }

    /**
     * Method that tells if an ad is available or not.
     *
     * @return true when ad is available, false otherwise.
     */
    public boolean canShowAd() {

        // Blocks the calling thread for up to the configured timeout. After a timeout the task
        // keeps running, and its sync and precaching still take place.
        if (!ChangKoehan.getInstance().isInitialized()) {
            return false;
        }

        boolean canShow = false;
        try {
            canShow = new CanShowTask().execute()
                    .get(ChangKoehan.getInstance().getTimeoutSeconds(), TimeUnit.SECONDS);
            // Each outcome, including every failure below, is recorded as a precache event with
            // the boolean result.
            cacheLogger.addEvent(new PrecacheLog.PrecacheEvent(canShow));
        } catch (InterruptedException e) {
            Logger.error("PresageAdvertising", "canShow", e);
            cacheLogger.addEvent(new PrecacheLog.PrecacheEvent(false));
            return false;
        } catch (ExecutionException e) {
            Logger.error("PresageAdvertising", "canShow", e);
            cacheLogger.addEvent(new PrecacheLog.PrecacheEvent(false));
            return false;
        } catch (TimeoutException e) {
            Logger.error("PresageAdvertising", "canShow", e);
            cacheLogger.addEvent(new PrecacheLog.PrecacheEvent(false));
            return false;
        }
        return canShow;
    }

    /**
     * Method that clears the ad and Eula listeners.
     */
    public void clearListeners() {
        // Callbacks that are already posted check the listener when they run, so none of them
        // reach a listener after this call.
        this.adListener = null;
        this.eulaListener = null;
    }

    /**
     * EULA events from the renderer are passed on to eulaListener under the same method names, on
     * the main thread.
     */
    @Override
    public void onReady() {
        notifyEulaFound();
    }

    @Override
    public void onFinished() {
        notifyEulaNotFound();
    }

    @Override
    public void onError() {
        notifyEulaClosed();
    }

    /**
     * Like the ad notifications: posted to the main thread, listener read at run time, listener
     * exceptions logged as warnings.
     */
    private void notifyEulaFound() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (eulaListener != null) {
                            eulaListener.onReady();
                        }
                    } catch (Exception e) {
                        Logger.warn(TAG,
                                "mIEulaHandler was NULL (onEulaFound)");
                    }
                }
            });
        }
    }

    private void notifyEulaNotFound() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (eulaListener != null) {
                            eulaListener.onFinished();
                        }
                    } catch (Exception e) {
                        Logger.warn(TAG,
                                "mIEulaHandler was NULL (onEulaNotFound)");
                    }
                }
            });
        }
    }

    private void notifyEulaClosed() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (eulaListener != null) {
                            eulaListener.onError();
                        }
                    } catch (Exception e) {
                        Logger.warn(TAG,
                                "mIEulaHandler was NULL (onEulaClosed)");
                    }
                }
            });
        }
    }
}
