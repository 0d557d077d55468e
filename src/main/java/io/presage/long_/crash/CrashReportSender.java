package io.presage.long_.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import for_.a_2;
import for_.aa;
import for_.h;
import for_.t;
import for_.y;

import io.presage.cache.AaidProvider;
import io.presage.cache.DeviceIdProvider;
import io.presage.provider.PresageProvider;

import java.io.IOException;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashReportSender implements CrashReporter {
    private t httpClient;
    private final String sdkName = "presage";
    private static Context context;

    public CrashReportSender(Context context) {
        // The context is static, so each new sender replaces it for every instance;
        // resolveDeviceId and the task read this one, not appContext.
        CrashReportSender.context = context;
    }

    // Falls back to the device id when no advertising id is available
    private String resolveDeviceId() {
        String deviceId;
        try {
            AaidProvider aaidProvider = AaidProvider.getInstance(context);
            deviceId = aaidProvider.getAaid();
            // A null id is turned into an exception so that null and any lookup failure share the
            // single device-id fallback.
            if (deviceId == null) {
                throw new Exception("aaid is null");
            }
        } catch (Exception e) {
            deviceId = DeviceIdProvider.getDeviceId(context);
        }
        return deviceId;
    }

    @Override
    public void sendReports(final Collection<CrashReport> reports, final String packageName, final Context appContext) {
        // The task reads this field only when it sends, so a later call's client replaces it for
        // tasks still pending.
        this.httpClient = new t.a_2().b();

        new AsyncTask<CrashReport, Void, Void>() {
            @Override
            protected Void doInBackground(CrashReport... params) {

                y httpRequest = new y.a_2().a();
                SharedPreferences sharedPreferences = context.getSharedPreferences("crash_report", Context.MODE_PRIVATE);

                // With no stored endpoint the reports are still built, then dropped at the check
                // below.
                String url = sharedPreferences.getString("crash_report", null);

                JSONArray jsonArray = new JSONArray();

                for(CrashReport report: params) {
                    if(report!=null) {
                        try {
                            JSONObject requestBody = new JSONObject();

                            requestBody.put("created_at", System.currentTimeMillis());
                            requestBody.put("sdk_version", "2.1.13-baidu");
                            requestBody.put("api_key", PresageProvider.getApiKey(appContext));
                            // The id is resolved again for every report in the batch.
                            requestBody.put("aaid", resolveDeviceId());
                            requestBody.put("package_name", packageName);
                            requestBody.put("package_version", report.getPackageVersion());
                            requestBody.put("phone_model", report.getPhoneModel());
                            requestBody.put("android_version", report.getAndroidVersion());
                            requestBody.put("exception_type", report.getExceptionType());
                            requestBody.put("message", report.getMessage());
                            requestBody.put("stacktrace", TextUtils.join("\n", report.getStackTrace()));

                            // Only crashes that involve the SDK are reported
                            if(TextUtils.join("\n", report.getStackTrace()).contains("presage")) {
                                jsonArray.put(requestBody);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }

                // Nothing is sent without an endpoint or when no report involves the SDK.
                if(url == null || jsonArray.length() == 0) {
                    return null;
                }


                aa request = new aa.a_2()
                        .a(httpRequest)
                        .a(url)
                        .a(a_2.a(h.a("application/json; charset=utf-8"), jsonArray.toString()))
                        .c();

                try {
                    httpClient.a(request).a();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute(reports.toArray(new CrashReport[0]));
    }
}
