package io.presage.bridge;

import android.webkit.JavascriptInterface;

import io.presage.ads.Ad;

/**
 * The "ad" object of the ad's web views: the page sends the ad's events and reads its state.
 */
public class AdBridge {

    private final Ad ad;

    public AdBridge(Ad ad) {
        this.ad = ad;
    }

    @JavascriptInterface
    public void dispatch(String event) {
        ad.dispatch(event);
    }

    @JavascriptInterface
    public boolean isClosed() {
        return ad.isClosed();
    }

    @JavascriptInterface
    public String getVideoUrl() {
        return ad.getVideoUrl();
    }
}
