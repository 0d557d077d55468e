package io.presage.config;

/**
 * Answer of an asynchronous call: a 2xx body, or the status (0 when no answer came) and body.
 */
public interface ResponseCallback {
    void onFailure(int statusCode, String responseString);

    void onSuccess(String responseString);
}
