package io.presage;

/**
 * The callbacks of an ad window such as the EULA: ready (shown), finished (none to show) and error
 * (closed).
 */
public interface Listener {

    void onReady();

    void onFinished();

    void onError();
}
