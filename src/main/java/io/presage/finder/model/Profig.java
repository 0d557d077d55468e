/*
 * Collects a device profile as a finder result. It holds timezone, language and country strings,
 * an advertising id with opt-in and fake flags, unknown-sources and rooted flags, and a nested
 * Device that in turn holds a Screen. The object is built empty and filled through setters. It is
 * then either rendered as nested JSON, where each child's JSON string is parsed back into an
 * object, or written to a Parcel, where children go through writeParcelable and are read back with
 * their own class loaders. At every level, the Parcel constructor reads fields in exactly the
 * order writeToParcel writes them.
 */
package io.presage.finder.model;

import android.os.Parcel;
import android.os.Parcelable;

import io.presage.finder.IFinderResult;

import org.json.JSONException;
import org.json.JSONObject;

public class Profig implements IFinderResult {
    private String timezone;
    private String aaid;
    private String languageCode;
    private String countryCode;
    private boolean enabled = false;
    private boolean installFromUnknownSources = false;
    /**
     * Boxed so that an unknown opt-in state can stay null, separate from true and false.
     */
    private Boolean aaidOptin = null;
    private Device device;
    private boolean fakeAaid = false;
    private boolean rooted = false;

    public Profig() {
    }

    @Override
    public String toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("timezone", this.timezone);
            result.put("aaid", this.aaid);
            result.put("language_code", this.languageCode);
            result.put("country_code", this.countryCode);
            result.put("install_unknown_sources", this.installFromUnknownSources);
            // A null aaidOptin removes the aaid_optin key, so the output has no key at all rather
            // than false.
            result.put("aaid_optin", this.aaidOptin);
            // Requires the device to be set, because its toJson is called directly. Its JSON is
            // parsed back into an object so that it nests as an object.
            result.put("device", new JSONObject(device.toJson()));
            result.put("fake_aaid", this.fakeAaid);
            result.put("rooted", this.rooted);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setAaidOptin(Boolean aaidOptin) {
        this.aaidOptin = aaidOptin;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setInstallFromUnknownSources(boolean installFromUnknownSources) {
        this.installFromUnknownSources = installFromUnknownSources;
    }

    public String getAaid() {
        return aaid;
    }

    public void setAaid(String aaid) {
        this.aaid = aaid;
    }

    public void setFakeAaid(boolean fakeAaid) {
        this.fakeAaid = fakeAaid;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public void setRooted(boolean rooted) {
        this.rooted = rooted;
    }

    public void setCountryCode(String countryCode)
    {
        this.countryCode = countryCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.timezone);
        dest.writeString(this.aaid);
        dest.writeString(this.languageCode);
        dest.writeString(this.countryCode);
        // The primitive flags are written as single bytes, 1 or 0. On reading, any nonzero byte
        // counts as true.
        dest.writeByte((byte) (this.installFromUnknownSources ? 1 : 0));
        // writeValue tags the value's type, so a null aaidOptin round-trips as null instead of
        // collapsing to false.
        dest.writeValue(this.aaidOptin);
        // writeParcelable records the Device class name before its fields. The Parcel constructor
        // passes Device's class loader so that this class can be resolved.
        dest.writeParcelable(this.device, flags);
        dest.writeByte((byte) (this.fakeAaid ? 1 : 0));
        dest.writeByte((byte) (this.rooted ? 1 : 0));
    }

    /**
     * Reads the fields in the same order writeToParcel writes them. Adding a field on one side
     * only would misalign every read that follows it.
     */
    protected Profig(Parcel in) {
        this.timezone = in.readString();
        this.aaid = in.readString();
        this.languageCode = in.readString();
        this.countryCode = in.readString();
        this.installFromUnknownSources = in.readByte() != 0;
        this.aaidOptin = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.device = in.readParcelable(Device.class.getClassLoader());
        this.fakeAaid = in.readByte() != 0;
        this.rooted = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Profig> CREATOR = new Parcelable.Creator<Profig>() {
        @Override
        public Profig createFromParcel(Parcel source) {
            return new Profig(source);
        }

        @Override
        public Profig[] newArray(int size) {
            return new Profig[size];
        }
    };

    /**
     * Describes the device as a name, a Screen, and four strings for the OS version, VM name,
     * phone arch and VM version. It is filled through setters.
     */
    public static class Device implements IFinderResult {
        private String name;
        private Screen screen;
        private String osVersion;
        private String vmName;
        private String phoneArch;
        private String vmVersion;

        public Device() {
        }

        @Override
        public String toJson() {
            JSONObject result = new JSONObject();
            try {
                result.put("name", this.name);
                // Requires a screen to be set, because its toJson is called directly. Its JSON is
                // parsed back into an object so that it nests.
                result.put("screen", new JSONObject(this.screen.toJson()));
                result.put("os_version", this.osVersion);
                result.put("vm_name", this.vmName);
                result.put("phone_arch", this.phoneArch);
                result.put("vm_version", this.vmVersion);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result.toString();
        }

        public void setScreen(Screen screen) {
            this.screen = screen;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setOsVersion(String osVersion) {
            this.osVersion = osVersion;
        }

        public void setVmName(String vmName) {
            this.vmName = vmName;
        }

        public void setPhoneArch(String phoneArch) {
            this.phoneArch = phoneArch;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public void setVmVersion(String vmVersion) {
            this.vmVersion = vmVersion;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.name);
            // The Screen sits in the second slot, between name and osVersion, and the Parcel
            // constructor reads it back from the same position.
            dest.writeParcelable(this.screen, flags);
            dest.writeString(this.osVersion);
            dest.writeString(this.vmName);
            dest.writeString(this.phoneArch);
            dest.writeString(this.vmVersion);
        }

        protected Device(Parcel in) {
            this.name = in.readString();
            this.screen = in.readParcelable(Screen.class.getClassLoader());
            this.osVersion = in.readString();
            this.vmName = in.readString();
            this.phoneArch = in.readString();
            this.vmVersion = in.readString();
        }

        public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
            @Override
            public Device createFromParcel(Parcel source) {
                return new Device(source);
            }

            @Override
            public Device[] newArray(int size) {
                return new Device[size];
            }
        };
    }

    /**
     * Holds the display width, height and density. Each is preset to -1, and the empty constructor
     * leaves those values in place, so an unset Screen reports width -1, height -1 and density
     * -1.0.
     */
    public static class Screen implements IFinderResult {
        private int width = -1;
        private int height = -1;
        private float density = -1.0f;

        public Screen() {
        }

        public Screen(int width, int height, float density) {
            this.width = width;
            this.height = height;
            this.density = density;

        }

        @Override
        public String toJson() {
            JSONObject result = new JSONObject();
            try {
                // For example, new Screen(1080, 1920, 2.625f) yields width 1080, height 1920 and
                // density 2.625.
                result.put("width", this.width);
                result.put("height", this.height);
                result.put("density", this.density);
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
            // Two ints and then a float, in the same order the Parcel constructor reads them.
            dest.writeInt(this.width);
            dest.writeInt(this.height);
            dest.writeFloat(this.density);
        }

        protected Screen(Parcel in) {
            this.width = in.readInt();
            this.height = in.readInt();
            this.density = in.readFloat();
        }

        public static final Parcelable.Creator<Screen> CREATOR = new Parcelable.Creator<Screen>() {
            @Override
            public Screen createFromParcel(Parcel source) {
                return new Screen(source);
            }

            @Override
            public Screen[] newArray(int size) {
                return new Screen[size];
            }
        };
    }
}
