/*
 * Builds the metadata the SDK attaches to its HTTP requests: a JSON object with connectivity, UTC
 * time, country, build number, publisher key and version, plus two okhttp header sets.
 * getBaseHeaders adds a User header only when the advertising id from ChangKoehan is non-null and
 * non-empty. On each call it also registers an AdSessionListener for the app's package and sets a
 * User-Agent. getAuthHeaders repeats those steps and then adds bracketed Sdk-Version and Api-Key
 * headers.
 */
package io.presage.config;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Build;

import io.presage.helper.AdSessionListener;
import io.presage.helper.NetworkHelper;
import io.presage.provider.PresageProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Headers;

public class RequestHeaders {
    public Context context;

    public RequestHeaders(Context context) {
        this.context = context;
    }

    /**
     * getISO3Country gives a three-letter code and can throw when the locale has none. That case,
     * and a null context, returns ZZZ.
     */
    private String getCountryCode(Context context) {
        try {
            return context.getResources().getConfiguration().locale.getISO3Country();
        } catch (Exception e) {
            return "ZZZ";
        }
    }

    private String getApiKey(Context context) {
        if (context == null) {
            return null;
        }
        return PresageProvider.getApiKey(context);
    }

    /**
     * Uses a new formatter on each call, pinned to UTC, with second precision and a literal Z
     * suffix.
     */
    private String currentTimestamp() {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df.setTimeZone(tz);
        return df.format(new Date());
    }

    public JSONObject buildConnectivityJson() {
        String connectivityType;
        JSONObject result = new JSONObject();
        try {
            NetworkInfo networkInfo = NetworkHelper.getActiveNetworkInfo(context);
            // Wi-Fi reports only its type name, while other networks add " - " and the subtype. No
            // active network gives UNKNOWN, and any exception gives NONE.
            if (networkInfo != null) {
                if (NetworkHelper.isWifi(context)) {
                    connectivityType = networkInfo.getTypeName();
                } else {
                    connectivityType = new StringBuilder(networkInfo.getTypeName()).append(" - ").
                            append(networkInfo.getSubtypeName()).toString();
                }
            } else {
                connectivityType = "UNKNOWN";
            }
        } catch (Exception e) {
            connectivityType = "NONE";
        }
        try {
            result.put("connectivity", connectivityType);
            result.put("at", currentTimestamp());
            result.put("country", getCountryCode(context));
            result.put("build", 113);
            List<String> apps = new ArrayList<>();
            // The array always holds exactly one entry, which is null when the context is null.
            apps.add(getApiKey(context));
            result.put("apps_publishers", new JSONArray(apps));
            result.put("version", "2.1.13-partner");
            return result;
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return result;
    }

    public Headers getBaseHeaders() {
        Headers.Builder builder = new Headers.Builder();
        if (ChangKoehan.getInstance().getAdvertisingId() != null && !ChangKoehan.getInstance().getAdvertisingId().isEmpty()) {
            builder.add("User", ChangKoehan.getInstance().getAdvertisingId());
        }
        new AdSessionListener().register(context, context.getPackageName());
        // The key is read straight from PresageProvider, without getApiKey's null check. A null
        // context already fails at getPackageName above.
        String ua = "2.1.13-partner/" + PresageProvider.getApiKey(context) + "/" + Build.VERSION.RELEASE;
        if (!ua.isEmpty()) {
            builder.add("User-Agent", ua);
        }
        return builder.build();
    }

    public Headers getAuthHeaders() {
        Headers.Builder builder = new Headers.Builder();
        if (ChangKoehan.getInstance().getAdvertisingId() != null && !ChangKoehan.getInstance().getAdvertisingId().isEmpty()) {
            builder.add("User", ChangKoehan.getInstance().getAdvertisingId());
        }
        new AdSessionListener().register(context, context.getPackageName());
        String ua = "2.1.13-partner/" + PresageProvider.getApiKey(context) + "/" + Build.VERSION.RELEASE;
        if (!ua.isEmpty()) {
            builder.add("User-Agent", ua);
        }
        builder.add("Sdk-Version", "[2.1.13-partner]");
        // Unlike the User-Agent, this key goes through getApiKey and is wrapped in square
        // brackets, like Sdk-Version.
        builder.add("Api-Key", "[" + getApiKey(context) + "]");
        return builder.build();
    }
}
