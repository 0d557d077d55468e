/*
 * Keeps its key and a WebListener; handle does nothing with the config.
 */
package io.presage.adcontrol;

import io.presage.callbacks.WebListener;

import org.json.JSONObject;

public class ErrorHandler extends ConfigHandler {

    private WebListener listener;

    public ErrorHandler(String key, WebListener listener) {
        super(key);
        this.listener = listener;
    }

    @Override
    public void handle(JSONObject config) {

    }

}
