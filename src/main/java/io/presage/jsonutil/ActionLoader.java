/*
 * Builds Action objects by name from a JSON array of action definitions. Each action's params are
 * merged over the shared base params, with the action's own entries winning on a name clash. The
 * ActionFactory singleton is fetched on first use and then kept.
 */
package io.presage.jsonutil;

import android.content.Context;

import io.presage.actions.Action;
import io.presage.actions.ActionFactory;
import io.presage.config.ChoiBounge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionLoader
{
    protected JSONArray actions;
    protected JsonList params;
    protected Context context;
    protected ChoiBounge client;

    private ActionFactory factory;

    public ActionLoader(Context context, ChoiBounge client, JSONArray actions, JsonList params) {
        this.actions = actions;
        this.params = params;
        this.context = context;
        this.client = client;
    }

    public Action createAction(String name) {
        // "home" is built directly, without a lookup in the action list
        if (name.equals("home")) {
            return this.getFactory().create(
                this.context,
                this.client,
                "home",
                "intent",
                new JsonList(new JSONArray())
            );
        }

        // Linear search in which the first action with a matching name wins. An entry that is not
        // an object, or that has no name, is logged and skipped; null is returned when nothing
        // matches.
        int length = this.actions.length();
        for (int i = 0; i < length; i++) {
            try {
                JSONObject action = this.actions.getJSONObject(i);
                if (action.getString("name").equals(name)) {
                    return this.getFactory().create(
                        this.context,
                        this.client,
                        (String) action.get("name"),
                        (String) action.get("type"),
                        this.params.overriddenBy((JSONArray) action.get("params"))
                    );
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public ActionFactory getFactory() {
        if (this.factory == null) {
            this.factory = ActionFactory.getInstance();
        }

        return this.factory;
    }
}
