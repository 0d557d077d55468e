/*
 * Reads the integer "id" of a JSON object and keeps it as a decimal string, so {"id": 42} gives
 * "42". The id stays null when the object is null or "id" is missing or cannot be read as an int.
 */
package io.presage.jsonutil;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonId {

    private String id;

    public JsonId(JSONObject json) {
        if (json != null) {
            try {
                id = String.valueOf(json.getInt("id"));
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getId() {
        return id;
    }
    
}
