package io.presage.geometry;

import android.content.Context;

import com.google.gson.JsonArray;

import io.presage.actions.Action;
import io.presage.actions.ActionFactory;
import io.presage.actions.PermissionAction;
import io.presage.config.ChangKoehan;
import io.presage.helper.Permissions;
import io.presage.jsonutil.JsonList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One of an ad's actions as its JSON gives it: a name, a type and params.
 */
public class ActionSpec {

    private String name;
    private String type;
    private JsonArray params;

    public String getName() {
        return name;
    }

    /**
     * The action of this type with these params and the ad's id, or null for a type the
     * ActionFactory does not know. Every action it makes checks its own permission.
     */
    public PermissionAction createAction(Context context, Permissions permissions, String adId) {
        JsonList actionParams;
        try {
            actionParams = new JsonList(new JSONArray(params == null ? "[]" : params.toString()));
        } catch (JSONException e) {
            return null;
        }
        Action action = ActionFactory.getInstance().create(context,
                ChangKoehan.getInstance().getProcessBridge(), name, type, actionParams);
        if (action == null) {
            return null;
        }
        action.putParam("ad_id", adId);
        return (PermissionAction) action;
    }
}
