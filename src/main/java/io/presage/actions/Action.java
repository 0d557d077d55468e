package io.presage.actions;

import android.content.Context;

import io.presage.cache.Logger;
import io.presage.config.ChoiBounge;
import io.presage.jsonutil.JsonList;

/**
 * A named action with its params; route and target say what it concerns (for an ad event, the
 * campaign and the advert).
 */
public abstract class Action {
    public static final String TAG = Action.class.getSimpleName();

    protected final Context context;
    protected final ChoiBounge client;
    protected final String name;
    protected final JsonList params;
    protected String route;
    protected String target;

    protected Action(Context context, ChoiBounge client, String name, JsonList params) {
        this.context = context;
        this.client = client;
        this.name = name;
        this.params = params;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void putParams(String campaignId, String advertId, String adId) {
        params.putValue("campaign_id", campaignId);
        params.putValue("advert_id", advertId);
        params.putValue("ad_id", adId);
    }

    public void putParam(String name, String value) {
        params.putValue(name, value);
    }

    public abstract void execute() throws ActionException;

    /**
     * Runs the action; a failure is logged, not thrown.
     */
    public void run() {
        try {
            execute();
        } catch (ActionException e) {
            Logger.error(TAG, name + ": " + e.getMessage());
        }
    }
}
