/*
 * Wraps a JSONArray of {"name", "value"} objects as a named parameter list. It supports lookup by
 * name, appending, copying and merging with overrides. Lookups scan the array in order, so the
 * first entry with a given name wins.
 */
package io.presage.jsonutil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonList
{
    protected JSONArray items;

    public JsonList() {
        super();
        this.items = new JSONArray();
    }

    public JsonList(JSONArray items) {
        super();
        this.items = items;
    }

    /**
     * The new array holds the same JSONObject instances, not copies of them; entries that are not
     * objects are dropped.
     */
    public JsonList copy() {
        int length = this.items.length();
        JSONArray items = new JSONArray();

        for (int i = 0; i < length; i++) {
            try {
                items.put(this.items.getJSONObject(i));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return new JsonList(items);
    }

    /**
     * Copies the overrides first, then merges them as the JSONArray overload does.
     */
    public JsonList overriddenBy(JsonList overrides) {
        return this.overriddenBy(overrides.copy().items);
    }

    /**
     * The result holds every override first, then each own entry whose name matches none of
     * them, so on a name clash the override wins.
     */
    public JsonList overriddenBy(JSONArray overrides) {
        JSONArray items = new JSONArray();
        JSONObject tmp;
        int clength;
        int plength;
        boolean found;

        clength = overrides.length();
        for (int c = 0; c < clength; c++) {
            try {
                items.put(overrides.getJSONObject(c));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        plength = this.items.length();
        // Own entries are compared by name with every override. For example, own [a=1, b=2] merged
        // with overrides [b=3] gives [b=3, a=1]. A name lookup that throws leaves found false, so
        // that own entry is kept.
        for (int p = 0; p < plength; p++) {
            found = false;
            tmp = null;
            try {
                tmp = this.items.getJSONObject(p);
                for (int c = 0; c < clength; c++) {
                    if (overrides.getJSONObject(c).getString("name").equals(tmp.getString("name"))) {
                        found = true;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (!found && tmp != null) {
                items.put(tmp);
            }
        }

        return new JsonList(items);
    }

    /**
     * The entries, {"name", "value"} objects, as the list holds them.
     */
    public JSONArray getItems() {
        return this.items;
    }

    /**
     * Returns the value of the first entry with this name, or null when none matches.
     */
    public Object getValue(String name) {
        int length = this.items.length();
        for (int i = 0; i < length; i++) {
            try {
                JSONObject item = this.items.getJSONObject(i);
                if (item.getString("name").equals(name)) {
                    return item.get("value");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public void putValue(String name, Object value) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("name", name);
            // org.json drops the key for a null value, so getValue returns null for such an entry.
            obj.put("value", value);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        this.items.put(obj);
    }

    /**
     * Non-string values come back as their String.valueOf form; for example, the number 5 becomes
     * "5".
     */
    public String getString(String name) {

        Object result = getValue(name);

        if(result!=null) {
            if(!(result instanceof String))
               result = String.valueOf(result);
        } else {
            result = null;
        }

        return (String) result;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
