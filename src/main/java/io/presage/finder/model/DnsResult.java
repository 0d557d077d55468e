/*
 * Models the answer to one DNS lookup task. An id is paired with an Output, and the Output wraps a
 * list of per-host Ip records. Each level builds its JSON by parsing its children's JSON strings
 * back into nested objects, giving {"id":…,"output":{"ips":[{"host":…,"ip":…}]}}. Each level
 * writes its children to the Parcel with writeParcelable or writeTypedList, and protected Parcel
 * constructors read them back with the matching calls. The nested Ip class is distinct from the
 * top-level Ip model in the same package.
 */
package io.presage.finder.model;

import android.os.Parcel;
import android.os.Parcelable;

import io.presage.finder.IFinderResult;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DnsResult implements IFinderResult {
    private String id;
    private Output output;

    public DnsResult(String id, Output output) {
        this.id = id;
        this.output = output;
    }

    @Override
    public String toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("id", this.id);
            // Parses the output's JSON string into a JSONObject, so that it nests as an object
            // instead of an escaped string.
            result.put("output", new JSONObject(output.toJson()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    public Output getOutput() {
        return output;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        // writeParcelable stores the class name ahead of the data. That is why the Parcel
        // constructor passes Output's class loader to readParcelable.
        dest.writeParcelable(this.output, flags);
    }

    /**
     * Reads id and then output, in the same order writeToParcel writes them.
     */
    protected DnsResult(Parcel in) {
        this.id = in.readString();
        this.output = in.readParcelable(Output.class.getClassLoader());
    }

    public static final Parcelable.Creator<DnsResult> CREATOR = new Parcelable.Creator<DnsResult>() {
        @Override
        public DnsResult createFromParcel(Parcel source) {
            return new DnsResult(source);
        }

        @Override
        public DnsResult[] newArray(int size) {
            return new DnsResult[size];
        }
    };

    /**
     * One host lookup record: a host name, its IP, a numeric code and an error text.
     */
    public static class Ip implements IFinderResult {
        private String host;
        private String ip;
        private int code;
        private String error;

        public Ip(String host, String ip, int code, String error) {
            this.host = host;
            this.ip = ip;
            this.code = code;
            this.error = error;
        }

        @Override
        public String toJson() {
            JSONObject result = new JSONObject();
            try {
                result.put("host", this.host);
                result.put("ip", this.ip);
                // A zero code and a null error count as absent and are left out. For example, code
                // 0 with a null error yields only host and ip, while code 3 adds "code":3.
                if (this.code != 0) {
                    result.put("code", this.code);
                }
                if (this.error != null) {
                    result.put("error", this.error);
                }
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
            dest.writeString(this.host);
            dest.writeString(this.ip);
            // code and error are written to the Parcel even when toJson would omit them, so a zero
            // code and a null error survive the round trip unchanged.
            dest.writeInt(this.code);
            dest.writeString(this.error);
        }

        protected Ip(Parcel in) {
            this.host = in.readString();
            this.ip = in.readString();
            this.code = in.readInt();
            this.error = in.readString();
        }

        public static final Parcelable.Creator<Ip> CREATOR = new Parcelable.Creator<Ip>() {
            @Override
            public Ip createFromParcel(Parcel source) {
                return new Ip(source);
            }

            @Override
            public Ip[] newArray(int size) {
                return new Ip[size];
            }
        };
    }

    /**
     * Wraps the list of Ip records for one DnsResult.
     */
    public static class Output implements IFinderResult {
        private List<Ip> ips;

        public Output(List<Ip> ips) {
            this.ips = ips;
        }

        @Override
        public String toJson() {
            JSONObject result = new JSONObject();
            try {
                JSONArray ips = new JSONArray();
                for (int i = 0; i < this.ips.size(); i++) {
                    // Uses an indexed put, so each array position matches the list position.
                    ips.put(i, new JSONObject(this.ips.get(i).toJson()));
                }
                result.put("ips", ips);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result.toString();
        }

        public List<Ip> getIps() {
            return ips;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // writeTypedList writes a count and then each Ip's fields through its writeToParcel.
            // The Parcel constructor reverses this with createTypedArrayList and Ip.CREATOR.
            dest.writeTypedList(this.ips);
        }

        protected Output(Parcel in) {
            this.ips = in.createTypedArrayList(Ip.CREATOR);
        }

        public static final Parcelable.Creator<Output> CREATOR = new Parcelable.Creator<Output>() {
            @Override
            public Output createFromParcel(Parcel source) {
                return new Output(source);
            }

            @Override
            public Output[] newArray(int size) {
                return new Output[size];
            }
        };
    }
}
