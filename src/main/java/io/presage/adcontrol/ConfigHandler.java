package io.presage.adcontrol;

import org.json.JSONObject;

/**
 * Handles the block of the server config that is stored under its key.
 */
public abstract class ConfigHandler {

    private final String key;

    public ConfigHandler(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public abstract void handle(JSONObject config);
}
