/*
 * Records one usage interval for a package, with start and end held as long values. It can be
 * emitted as JSON, written to a Parcel, or Java-serialized because it implements Serializable.
 * Instances come either from the three-argument constructor or from the empty constructor plus
 * setters. The Parcel creator uses the empty constructor and setters.
 */
package io.presage.finder.model;

import android.os.Parcel;
import android.os.Parcelable;

import io.presage.finder.IFinderResult;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUsage implements IFinderResult, Serializable {
    private String packageName;
    private long start;
    private long end;

    public AppUsage() {
    }

    public AppUsage(String packageName, long start, long end) {
        this.packageName = packageName;
        this.start = start;
        this.end = end;
    }

    @Override
    public String toJson() {
        JSONObject result = new JSONObject();
        try {
            // The package name goes out under the short key pname. Start and end are copied into
            // the JSON as numbers without any conversion.
            result.put("pname", packageName);
            result.put("start", start);
            result.put("end", end);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    public void setStart(long start) {
        this.start = start;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public static final Parcelable.Creator<AppUsage> CREATOR = new Parcelable.Creator<AppUsage>() {
        @Override
        public AppUsage createFromParcel(Parcel source) {
            // Starts from the empty constructor, then reads a string and two longs in the order
            // writeToParcel writes them. If that order changed on one side only, every later value
            // would be shifted.
            AppUsage appUsage = new AppUsage();
            appUsage.setPackageName(source.readString());
            appUsage.setStart(source.readLong());
            appUsage.setEnd(source.readLong());
            return appUsage;
        }

        @Override
        public AppUsage[] newArray(int size) {
            return new AppUsage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Package name first, then start, then end; createFromParcel reads them in exactly this
        // order.
        dest.writeString(this.packageName);
        dest.writeLong(this.start);
        dest.writeLong(this.end);
    }
}
