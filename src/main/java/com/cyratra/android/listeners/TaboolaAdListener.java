package com.cyratra.android.listeners;

/**
 * Callbacks a host receives about the ad that a widget shows.
 */
public interface TaboolaAdListener {
    void onAdClicked();

    void onAdClosed();

    void onAdFailedToLoad(String reason);

    void onAdLeftApplication();

    void onAdLoaded();

    void onAdOpened();
}
