/*
 * Callbacks that report an ad's load start and failure, display, click and close.
 */
package io.presage.callbacks;

public interface StatusListener {

    void onLoadStarted();

    void onLoadFailed();

    void onClosed();

    void onClicked();

    void onDisplayed();
}
