/*
 * Posts crash reports as one JSON array over HTTP, off the calling thread, through an AsyncTask.
 * sendReports builds an OkHttpClient. The background task then reads the target URL from private
 * SharedPreferences and turns each non-null report that passes the SDK filter into a JSON object
 * with the API key and a device id. Finally it posts the whole array. The constructor must run
 * first, because it stores the Context in a static field that both resolveDeviceId and the task
 * read.
 */
package io.presage.long_.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.cyratra.android.utils.AdvertisingIdHelper;

import io.presage.cache.DeviceIdProvider;
import io.presage.provider.PresageProvider;

import java.io.IOException;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class CrashReportSender implements CrashReporter {
    private OkHttpClient httpClient;
    private final String sdkName = "presage";
    /**
     * Static, so each new CrashReportSender replaces the Context used by every instance and by any
     * task already running.
     */
    private static Context context;

    public CrashReportSender(Context context) {
        CrashReportSender.context = context;
    }

    // Falls back to the device id when no advertising id is available
    private String resolveDeviceId() {
        String deviceId;
        try {
            deviceId = AdvertisingIdHelper.getAdvertisingInfo(context).getAdvertisingId();
            if (deviceId == null) {
                // Throwing sends a null advertising id down the same fallback path as a failed
                // lookup.
                throw new Exception("aaid is null");
            }
        } catch (Exception e) {
            deviceId = DeviceIdProvider.getDeviceId(context);
        }
        return deviceId;
    }

    @Override
    public void sendReports(final Collection<CrashReport> reports, final String packageName, final Context appContext) {
        // This field is replaced on every call, and the background task reads it when posting.
        this.httpClient = new OkHttpClient.Builder().build();

        // The reports reach doInBackground as varargs, and the task returns nothing to the caller.
        new AsyncTask<CrashReport, Void, Void>() {
            @Override
            protected Void doInBackground(CrashReport... params) {

                Headers headers = new Headers.Builder().build();
                SharedPreferences sharedPreferences = context.getSharedPreferences("crash_report", Context.MODE_PRIVATE);

                // The endpoint is stored under the same key in the "crash_report" preferences
                // file. With nothing stored, url is null and no request is made, but the array is
                // still built first.
                String url = sharedPreferences.getString("crash_report", null);

                JSONArray jsonArray = new JSONArray();

                for(CrashReport report: params) {
                    if(report!=null) {
                        try {
                            JSONObject requestBody = new JSONObject();

                            requestBody.put("created_at", System.currentTimeMillis());
                            requestBody.put("sdk_version", "2.1.13-baidu");
                            requestBody.put("api_key", PresageProvider.getApiKey(appContext));
                            // The id is resolved once per report, so a batch of five reports does
                            // five lookups.
                            requestBody.put("aaid", resolveDeviceId());
                            requestBody.put("package_name", packageName);
                            requestBody.put("package_version", report.getPackageVersion());
                            requestBody.put("phone_model", report.getPhoneModel());
                            requestBody.put("android_version", report.getAndroidVersion());
                            requestBody.put("exception_type", report.getExceptionType());
                            requestBody.put("message", report.getMessage());
                            // Frames are joined with newlines using each element's toString.
                            requestBody.put("stacktrace", TextUtils.join("\n", report.getStackTrace()));

                            // Only crashes that involve the SDK are reported
                            if(TextUtils.join("\n", report.getStackTrace()).contains("presage")) {
                                jsonArray.put(requestBody);
                            }

                        } catch (JSONException e) {
                            // A failing put drops only this report, and the loop goes on with the
                            // next.
                            e.printStackTrace();
                        }

                    }
                }

                // Skips the POST when no endpoint is set or no report passed the filter. For
                // example, three reports whose stack traces never match leave an empty array and
                // send nothing.
                if(url == null || jsonArray.length() == 0) {
                    return null;
                }


                Request request = new Request.Builder()
                        .headers(headers)
                        .url(url)
                        .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonArray.toString()))
                        .build();

                try {
                    // The response is closed unread and its status ignored, and I/O failures are
                    // only printed.
                    httpClient.newCall(request).execute().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute(reports.toArray(new CrashReport[0]));
    }
}
