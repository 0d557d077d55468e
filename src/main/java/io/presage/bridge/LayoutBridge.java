/*
 * Bridges page calls to a ManagedLayout. Adding or removing zones and hiding progress are posted
 * through MainThread, so they run later on the main thread. The video calls instead run at once on
 * the calling thread: they find a zone by name and drive its VideoSurfacePlayer. Each added zone
 * takes its size, position and look from an AdConfig parsed from the page's JSON.
 */
package io.presage.bridge;

import android.webkit.JavascriptInterface;

import io.presage.adapter.GsonFactory;
import io.presage.cache.MainThread;
import io.presage.formats.multiwebviews.video.VideoSurfacePlayer;
import io.presage.geometry.AdConfig;
import io.presage.helper.Permissions;
import io.presage.views.ManagedLayout;
import io.presage.views.ManagedVideoView;
import io.presage.views.ManagedWebView;

/**
 * The "layout" object of the ad's web views: the page adds zones (web or video, from their
 * AdConfig JSON) and removes them, hides the progress bar and drives a video zone by its name.
 * The page calls it on its own thread, so the views change on the main thread.
 */
public class LayoutBridge {

    private final ManagedLayout layout;
    private final Permissions permissions;

    public LayoutBridge(ManagedLayout layout, Permissions permissions) {
        this.layout = layout;
        this.permissions = permissions;
    }

    /**
     * Each call makes a new Gson from GsonFactory, with both arguments null, and maps the page's
     * JSON onto an AdConfig; since it is called inside the posted task, parsing happens on the
     * main thread.
     */
    private static AdConfig parse(String config) {
        return GsonFactory.createGson(null, null).fromJson(config, AdConfig.class);
    }

    @JavascriptInterface
    public void addWebView(final String config) {
        // The add is deferred, so the new zone appears only after this call has already returned
        // to the page.
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                layout.addManagedView(ManagedWebView.create(layout.getContext(), permissions, parse(config)));
            }
        });
    }

    @JavascriptInterface
    public void addVideoView(final String config) {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                layout.addManagedView(ManagedVideoView.create(layout.getContext(), parse(config)));
            }
        });
    }

    @JavascriptInterface
    public void removeManagedView(final String name) {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                layout.removeManagedView(name);
            }
        });
    }

    @JavascriptInterface
    public void hideProgress() {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                layout.hideProgress();
            }
        });
    }

    /**
     * Looks the zone up by name and casts it; a view that is not a ManagedVideoView throws
     * ClassCastException back to the calling page.
     */
    private VideoSurfacePlayer video(String name) {
        return ((ManagedVideoView) layout.getView(name)).getVideoController();
    }

    /**
     * Unlike the layout changes, the video calls are not posted and reach the player on the page's
     * own thread.
     */
    @JavascriptInterface
    public void pauseVideo(String name) {
        video(name).pause();
    }

    @JavascriptInterface
    public void resumeVideo(String name) {
        video(name).resume();
    }

    @JavascriptInterface
    public void togglePlayback(String name) {
        video(name).togglePlayback();
    }

    @JavascriptInterface
    public void toggleMute(String name) {
        video(name).toggleMute();
    }

    @JavascriptInterface
    public void restartVideo(String name) {
        video(name).restart();
    }

    /**
     * The player's value goes straight back to the page as its return value.
     */
    @JavascriptInterface
    public int getVideoDuration(String name) {
        return video(name).getDuration();
    }
}
