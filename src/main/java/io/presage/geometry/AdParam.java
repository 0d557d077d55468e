package io.presage.geometry;

import com.google.gson.JsonElement;

import io.presage.adapter.GsonFactory;

/**
 * One of an ad's params: a name and its JSON value.
 */
public class AdParam {

    private String name;
    private JsonElement value;

    public AdParam(String name, JsonElement value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    /**
     * A string, number or boolean value as its text ("video", "true"); any other as its JSON.
     */
    public Object getValue() {
        return value != null && value.isJsonPrimitive() ? value.getAsString() : value;
    }

    /**
     * True for the value true or "true".
     */
    public boolean isEnabled() {
        return "true".equals(getValue());
    }

    /**
     * The value read as the type, e.g. an AdConfig or a List of strings.
     */
    public Object getValue(Class<?> type) {
        return GsonFactory.createGson(null, null).fromJson(value, type);
    }
}
