package io.presage.actions;

import android.content.Context;

import io.presage.cache.Logger;
import io.presage.config.ChoiBounge;
import io.presage.helper.AdSessionListener;
import io.presage.jsonutil.JsonList;

/**
 * Makes actions by type: "send_ad_event" and "intent". Any other type gives null.
 */
public class ActionFactory {
    public static final String TAG = ActionFactory.class.getSimpleName();

    private static ActionFactory instance;

    public static synchronized ActionFactory getInstance() {
        if (instance == null) {
            instance = new ActionFactory();
        }
        return instance;
    }

    /**
     * The action checks its permission against those the app declares.
     */
    public Action create(Context context, ChoiBounge client, String name, String type, JsonList params) {
        AdSessionListener app = new AdSessionListener();
        app.init(context, context.getPackageName());
        switch (type) {
            case "send_ad_event":
                return new SendAdEventAction(context, client, name, params, app.getPermissions());
            case "intent":
                return new IntentAction(context, client, name, params, app.getPermissions());
            default:
                Logger.warn(TAG, "unknown action type: " + type);
                return null;
        }
    }
}
