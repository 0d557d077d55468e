/*
 * Maps a config key to a handler: "profig" and "force" both give a ProfigLoader, "error" gives an
 * ErrorHandler, and any other key gives null. Handlers receive whatever helper was set by
 * setHelper, which is null if setHelper has not been called yet.
 */
package io.presage.adcontrol;

import io.presage.helper.ConfigHelper;

public class HandlerFactory {

    private ConfigHelper helper;

    public ConfigHandler create(String key) {
        switch (key) {
            case "profig":
                return new ProfigLoader(key, this.helper);
            case "error":
                return new ErrorHandler(key, this.helper);
            case "force":
                return new ProfigLoader(key, this.helper);
        }

        return null;
    }

    public void setHelper(ConfigHelper helper) {
        this.helper = helper;
    }
}
