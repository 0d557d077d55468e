/*
 * Parses an ad-sync JSON string into cache entries, each with an asset array, an advert id and a
 * campaign id. Callers can look up assets by campaign id, list the distinct campaign ids, or
 * preload campaign files. preload starts one batch download for each entry whose files are not all
 * on disk. It then blocks on a latch until every entry has counted down, and reports through the
 * listener whether any campaign is fully stored. If the JSON cannot be parsed, the entry list
 * stays null, findAssets returns null and preload returns at once.
 */
package io.presage.adcontrol;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.presage.actions.Action;
import io.presage.actions.ActionFactory;
import io.presage.cache.CampaignFileCache;
import io.presage.config.ChangKoehan;
import io.presage.config.BatchDownloader;
import io.presage.jsonutil.JsonList;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class AdCache {

    /**
     * Holder for one item of the "cache" array; its fields are set only by the constructor.
     */
    public static class CacheEntry {
        private JsonArray assets;
        private String advertId;
        private String campaignId;

        public CacheEntry(JsonArray assets, String advertId, String campaignId) {
            this.assets = assets;
            this.advertId = advertId;
            this.campaignId = campaignId;
        }

        public JsonArray getAssets() {
            return assets;
        }

        public String getAdvertId() {
            return advertId;
        }

        public String getCampaignId() {
            return campaignId;
        }

    }

    /**
     * Stays null when the sync JSON could not be parsed; otherwise a list, empty when there is no
     * "cache" array.
     */
    private ArrayList<CacheEntry> entries;

    public AdCache(String adSyncJson) {
        JsonObject adSync;
        try {
            // A top-level value that is not an object fails the cast; that is caught here and
            // entries stays null.
            adSync = (JsonObject) JsonParser.parseString(adSyncJson);
        }catch (Exception e){
            e.printStackTrace();
            return;
        }
        entries = new ArrayList<>();
        // Gson returns null for a missing key, so a missing "cache" array leaves an empty list.
        JsonArray cacheItems = adSync.getAsJsonArray("cache");

        if (cacheItems != null) {
            for (int i = 0; i < cacheItems.size(); i++) {
                // Each item is handled on its own, so an item lacking advert_id or campaign_id is
                // dropped while the rest are kept. An item lacking "assets" is still kept, with
                // null assets.
                try {
                    JsonArray itemAssets = cacheItems.get(i).getAsJsonObject().getAsJsonArray("assets");
                    String advertId = cacheItems.get(i).getAsJsonObject().get("advert_id").getAsString();
                    String campaignId = cacheItems.get(i).getAsJsonObject().get("campaign_id").getAsString();
                    entries.add(new CacheEntry(itemAssets, advertId, campaignId));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Linear search that returns the assets of the first entry with a matching campaign id, or
     * null.
     */
    public JsonArray findAssets(String id) {
        if (entries == null) return null;
        for (CacheEntry entry : entries) {
            if (entry.getCampaignId().equals(id)) {
                return entry.getAssets();
            }
        }
        return null;
    }

    /**
     * Keeps first-seen order and drops repeated campaign ids; for example, ids A, B, A give [A,
     * B].
     */
    public ArrayList<String> getCampaignIds() {
        ArrayList<String > values = new ArrayList<>();
        for (CacheEntry entry : entries) {
            if (!values.contains(entry.campaignId)) {
                values.add(entry.campaignId);
            }
        }
        return values;
    }

    public interface CacheListener {
        public void onCacheReady();
        public void onCacheIncomplete();
    }

    /**
     * Blocks the calling thread until every entry's download has reported, then calls exactly one
     * listener method, unless the wait is interrupted.
     */
    public void preload(final Context context, final CacheListener listener) {
        if (entries == null){
            return;}

        BatchDownloader.getInstance().init(ChangKoehan.getInstance().getProcessBridge());

        final CampaignFileCache cache = new CampaignFileCache(context);


        // Starts at the entry count; each entry must count down once, either when skipped below or
        // in onBatchFailed or onBatchFinished, for await to return.
        final CountDownLatch latch = new CountDownLatch(entries.size());

        for (final CacheEntry entry : entries) {
            // Entries with no assets, an empty advert id or all files already present need no
            // download. With three entries of which one is cached, the latch drops from 3 to 2
            // here.
            if (entry.getAssets() == null || entry.getAdvertId().isEmpty() ||
                cache.hasAllFiles(entry.getCampaignId(),
                        cache.getParentPaths(entry.getAssets()))) {
                latch.countDown();
                continue;
            }
            BatchDownloader.DownloadRequest[] requests = cache.createFileEntries(
                    entry.getAssets(),
                    entry.getCampaignId(),
                    entry.getAdvertId(),
                    true
            );

            BatchDownloader.getInstance().downloadAll(requests, new BatchDownloader.BatchCallback() {
                @Override
                public void onBatchStart() {

                }

                @Override
                public void onBatchFailed() {
                    // A failed batch removes the partly written campaign stored under its id plus
                    // LOCKED_SUFFIX.
                    latch.countDown();
                    cache.deleteCampaign(entry.getCampaignId()+ CampaignFileCache.LOCKED_SUFFIX);
                }

                @Override
                public void onBatchFinished() {
                    // On success the campaign is unlocked and a "loaded" ad event is sent, routed
                    // to the campaign id and targeted at the advert id.
                    latch.countDown();
                    cache.unlockCampaign(entry.getCampaignId());
                    JsonList eventParams = new JsonList();
                    eventParams.putValue("type", "loaded");
                    ActionFactory actionFactory = ActionFactory.getInstance();
                    Action eventAction = actionFactory.create(
                            context,
                            ChangKoehan.getInstance().getProcessBridge(),
                            "send_event",
                            "send_ad_event",
                            eventParams
                    );
                    eventAction.setRoute(entry.getCampaignId());
                    eventAction.setTarget(entry.getAdvertId());
                    eventAction.run();
                }
            });

        }
        try {
            latch.await();
            // One fully stored campaign is enough for onCacheReady; onCacheIncomplete fires only
            // when no entry has all its files.
            for (CacheEntry entry : entries) {
                if (cache.hasAllFiles(entry.getCampaignId(), cache.getParentPaths(entry.getAssets()))) {
                    if (listener != null) {
                        listener.onCacheReady();
                    }
                    return;
                }
            }
            if (listener != null) {
                listener.onCacheIncomplete();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
