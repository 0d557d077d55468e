/*
 * Bundles several DnsResult answers into one finder result. toJson lists each result's JSON in a
 * tasks array. In the Parcel, the results are a typed list that is read back through
 * DnsResult.CREATOR.
 */
package io.presage.finder.model;

import android.os.Parcel;
import android.os.Parcelable;

import io.presage.finder.IFinderResult;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DnsResults implements IFinderResult {
    private List<DnsResult> results;

    public DnsResults(List<DnsResult> results) {
        this.results = results;
    }

    @Override
    public String toJson() {
        JSONObject result = new JSONObject();
        try {
            // An empty list yields {"tasks":[]}. Each entry's JSON string is parsed back into an
            // object, so it nests as an object rather than as a string.
            JSONArray tasks = new JSONArray();
            for (int i = 0; i < this.results.size(); i++) {
                tasks.put(i, new JSONObject(this.results.get(i).toJson()));
            }
            result.put("tasks", tasks);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nothing else is written, so this list is the whole Parcel payload for the object, and
        // the Parcel constructor reads only it.
        dest.writeTypedList(this.results);
    }

    protected DnsResults(Parcel in) {
        this.results = in.createTypedArrayList(DnsResult.CREATOR);
    }

    public static final Parcelable.Creator<DnsResults> CREATOR = new Parcelable.Creator<DnsResults>() {
        @Override
        public DnsResults createFromParcel(Parcel source) {
            return new DnsResults(source);
        }

        @Override
        public DnsResults[] newArray(int size) {
            return new DnsResults[size];
        }
    };
}
