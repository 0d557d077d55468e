package io.presage.callbacks;

/**
 * Load and visibility callbacks; none take arguments or return data.
 */
public interface StatusListener {

    void onLoadStarted();

    void onLoadFinished();

    void onError2();

    void onPause();

    void onResume();
}
