package io.presage;

/**
 * The host app's ad callbacks, called on the main thread.
 */
public interface AdListener {

    void onAdAvailable();

    void onAdNotAvailable(int reason, String message);

    void onAdLoaded();

    void onAdClosed();

    void onAdClicked();

    void onAdDisplayed();

    void onAdError(int code);
}
