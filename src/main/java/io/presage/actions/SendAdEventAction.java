package io.presage.actions;

import android.Manifest;
import android.content.Context;

import io.presage.config.ChoiBounge;
import io.presage.config.RequestHeaders;
import io.presage.helper.Permissions;
import io.presage.jsonutil.JsonList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "send_ad_event" action: posts the base request body to the ad server's "ad_event" feature,
 * with the event's params (type, ids, details), route and target as its content.
 */
public class SendAdEventAction extends PermissionAction {

    public SendAdEventAction(Context context, ChoiBounge client, String name, JsonList params, Permissions permissions) {
        super(context, client, name, params, permissions, Manifest.permission.INTERNET);
    }

    @Override
    protected void perform() throws Exception {
        RequestHeaders requests = client.getRequestFactory();
        JSONObject content = new JSONObject();
        JSONArray items = params.getItems();
        for (int i = 0; i < items.length(); i++) {
            content.put(items.getJSONObject(i).getString("name"), items.getJSONObject(i).get("value"));
        }
        content.putOpt("route", route);
        content.putOpt("target", target);
        JSONObject body = requests.buildConnectivityJson().put("content", content);
        client.executeAsync(client.getUrl("ad_event"), requests.getBaseHeaders(), 1, body.toString(), null, null);
    }
}
