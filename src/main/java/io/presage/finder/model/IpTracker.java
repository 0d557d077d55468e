/*
 * Records a timestamp and a type string as a finder result that can be serialised to JSON or to a
 * Parcel. It can be built empty and filled by setters, or built with both values in one
 * constructor call. The timestamp is kept as a boxed Long so that it can be absent, and the Parcel
 * format preserves that absence.
 */
package io.presage.finder.model;

import android.os.Parcel;
import android.os.Parcelable;

import io.presage.finder.IFinderResult;

import org.json.JSONException;
import org.json.JSONObject;

public class IpTracker implements IFinderResult {
    private Long timestamp;
    private String type;

    /**
     * Leaves both fields null until setTimestamp and setType are called.
     */
    public IpTracker() {

    }

    public IpTracker(Long timestamp, String type) {
        this.timestamp = timestamp;
        this.type = type;
    }

    @Override
    public String toJson() {
        JSONObject result = new JSONObject();
        try {
            // A null timestamp or a null type drops its key from the output, because
            // JSONObject.put removes the mapping for a null value.
            result.put("timestamp", timestamp);
            result.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Timestamp first, then type; the Parcel constructor reads them in that same order.
        // writeValue tags the value's type, so a null timestamp survives the round trip.
        dest.writeValue(this.timestamp);
        dest.writeString(this.type);
    }

    protected IpTracker(Parcel in) {
        // The cast is needed because readValue returns Object. A timestamp that was written as
        // null comes back as null rather than zero.
        this.timestamp = (Long) in.readValue(Long.class.getClassLoader());
        this.type = in.readString();
    }

    public static final Parcelable.Creator<IpTracker> CREATOR = new Parcelable.Creator<IpTracker>() {
        @Override
        public IpTracker createFromParcel(Parcel source) {
            return new IpTracker(source);
        }

        @Override
        public IpTracker[] newArray(int size) {
            return new IpTracker[size];
        }
    };
}
