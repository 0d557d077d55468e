/*
 * Pairs a timestamp with a visited IP string as a finder result. CollectionFinderResult reads it
 * back under the "ips" type. It can be emitted as JSON, written to a Parcel, or Java-serialized.
 */
package io.presage.finder.model;

import android.os.Parcel;
import android.os.Parcelable;

import io.presage.finder.IFinderResult;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Ip implements IFinderResult, Serializable {

    private Long timestamp;
    private String ipVisit;

    public Ip(Long timestamp, String ipVisit) {
        this.timestamp = timestamp;
        this.ipVisit = ipVisit;
    }

    @Override
    public String toJson() {
        JSONObject result = new JSONObject();

        try {
            // The timestamp is a boxed Long. If it is null, JSONObject.put removes the timestamp
            // key instead of writing a value.
            result.put("timestamp", this.timestamp);
            result.put("ip_visit", this.ipVisit);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result.toString();
    }

    public Long getTimestamp() {
        return this.timestamp;
    }

    public String getIpVisit() {
        return ipVisit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeLong takes the unboxed value. The Parcel constructor reads it back with readLong
        // before ipVisit, so the order of the two fields must stay the same on both sides.
        dest.writeLong(this.timestamp);
        dest.writeString(this.ipVisit);
    }

    protected Ip(Parcel in) {
        this.timestamp = in.readLong();
        this.ipVisit = in.readString();
    }

    public static final Parcelable.Creator<Ip> CREATOR = new Parcelable.Creator<Ip>() {
        @Override
        public Ip createFromParcel(Parcel parcel) {
            return new Ip(parcel);
        }

        @Override
        public Ip[] newArray(int i) {
            return new Ip[i];
        }
    };
}
