package io.presage.helper;

import android.content.Context;

import io.presage.callbacks.WebListener;

/**
 * What the config handlers need of the app.
 */
public class ConfigHelper implements WebListener {

    private final Context context;

    public ConfigHelper(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
