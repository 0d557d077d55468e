/*
 * Holds an account name and an account type as a finder result. The result can be written out as a
 * JSON object string or passed through an Android Parcel.
 */
package io.presage.finder.model;

import android.os.Parcel;
import android.os.Parcelable;

import io.presage.finder.IFinderResult;

import org.json.JSONException;
import org.json.JSONObject;

public class Account implements IFinderResult {
    private String name;
    private String type;

    public Account(String name, String type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String toJson() {
        // If a field is null, its key is left out of the output, because JSONObject.put with a
        // null value removes the mapping.
        JSONObject result = new JSONObject();
        try {
            result.put("name", this.name);
            result.put("type", this.type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
        public Account createFromParcel(Parcel source) {
            // Reads the two strings in the order writeToParcel writes them, name first and then
            // type; reversing either side would swap the two fields.
            return new Account(source.readString(), source.readString());
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.type);
    }
}
