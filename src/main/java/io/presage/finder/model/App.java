/*
 * Describes one installed package as a finder result: its name, version name, version code, and a
 * system flag and a launcher flag. It is created empty and filled through setters. It can then be
 * rendered as JSON or flattened into a Parcel. The Parcel creator rebuilds it by calling the same
 * setters, in the order writeToParcel writes the fields.
 */
package io.presage.finder.model;

import android.os.Parcel;
import android.os.Parcelable;

import io.presage.finder.IFinderResult;

import org.json.JSONException;
import org.json.JSONObject;

public class App implements IFinderResult {
    private String packageName;
    private String versionName;
    private String versionCode;
    private boolean system;
    private boolean launcher;

    @Override
    public String toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("package", this.packageName);
            result.put("version_name", versionName);
            // The version code is stored and emitted as a string, so in the JSON it appears
            // quoted, not as a number.
            result.put("version_code", this.versionCode);
            result.put("system", system);
            result.put("launcher", this.launcher);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    public static final Parcelable.Creator<App> CREATOR = new Parcelable.Creator<App>() {
        public App createFromParcel(Parcel source) {
            App result = new App();
            result.setPackageName(source.readString());
            result.setVersionName(source.readString());
            result.setVersionCode(source.readString());
            // Booleans travel as ints, and only 1 reads back as true. Any other int read here
            // becomes false.
            result.setSystem(source.readInt() == 1);
            result.setLauncher(source.readInt() == 1);
            return result;
        }

        @Override
        public App[] newArray(int size) {
            return new App[size];
        }
    };

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setLauncher(boolean launcher) {
        this.launcher = launcher;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match createFromParcel: three strings first, then system and
        // launcher as 1 or 0.
        dest.writeString(this.packageName);
        dest.writeString(this.versionName);
        dest.writeString(this.versionCode);
        dest.writeInt(this.system ? 1 : 0);
        dest.writeInt(this.launcher ? 1 : 0);
    }
}
