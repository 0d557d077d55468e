/*
 * Groups a list of finder results under a type label. toJson puts each item's own JSON inside a
 * content array. The type string travels only in the Parcel, where it tells the creator which
 * concrete item class to read back. Items can be appended one at a time with addItem or replaced
 * all at once with setItems.
 */
package io.presage.finder.model;

import android.os.Parcel;
import android.os.Parcelable;

import io.presage.finder.IFinderResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionFinderResult implements IFinderResult {
    private String type;
    private List<IFinderResult> items;

    public CollectionFinderResult(String type) {
        this.type = type;
        this.items = new ArrayList<IFinderResult>();
    }

    @Override
    public String toJson() {
        // The type label is not included in the output, so an empty collection yields
        // {"content":[]}. Each item's JSON string is parsed back into a JSONObject, so it nests as
        // an object rather than as a quoted string.
        JSONObject result = new JSONObject();
        try {
            JSONArray items = new JSONArray();
            for (IFinderResult r : this.items) {
                items.put(new JSONObject(r.toJson()));
            }
            result.put("content", items);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    public void addItem(IFinderResult item) {
        items.add(item);
    }

    /**
     * Stores the given list reference itself, so later addItem calls append to that same list.
     */
    public void setItems(List<IFinderResult> items) {
        this.items = items;
    }

    public static final Parcelable.Creator<CollectionFinderResult> CREATOR = new Parcelable.Creator<CollectionFinderResult>() {
        @Override
        public CollectionFinderResult createFromParcel(Parcel source) {
            String type = source.readString();
            CollectionFinderResult cfr = new CollectionFinderResult(type);
            List<IFinderResult> items = new ArrayList<IFinderResult>();
            // The item type written to the parcel depends on the collection type
            switch (type) {
                // Only "apps", "android_accounts" and "ips" are recognised. For any other type, no
                // items are read and the collection comes back empty.
                case "apps":
                    for (App item : source.createTypedArrayList(App.CREATOR)) {
                        items.add(item);
                    }
                    break;
                case "android_accounts":
                    for (Account item : source.createTypedArrayList(Account.CREATOR)) {
                        items.add(item);
                    }
                    break;
                case "ips":
                    // Ip here is the top-level Ip model in this package, which holds a timestamp
                    // and a visited IP. It is not DnsResult.Ip.
                    for (Ip item : source.createTypedArrayList(Ip.CREATOR)) {
                        items.add(item);
                    }
                    break;
            }

            cfr.setItems(items);
            return cfr;
        }

        @Override
        public CollectionFinderResult[] newArray(int size) {
            return new CollectionFinderResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type must be written first, because createFromParcel reads it before choosing which
        // creator to apply to the list that follows.
        dest.writeString(this.type);
        dest.writeTypedList(this.items);
    }
}
