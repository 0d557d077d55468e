package io.presage.config;

import android.content.Context;

import io.presage.http.backoff.DelayStrategy;
import io.presage.http.backoff.RetryManager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The SDK's network client. Every feature's URL is the base URL set in ChangKoehan's urls,
 * followed by "/" and the feature name. Method 0 is a GET, 1 a POST of a JSON body.
 */
public class ChoiBounge {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final RequestHeaders requestFactory;
    private OkHttpClient client = new OkHttpClient();
    private String[] apiKeys;
    private String user;

    public ChoiBounge(Context context, boolean serviceProcess) {
        this.requestFactory = new RequestHeaders(context);
        // Retries re-send their requests through the latest client.
        RetryManager.getInstance().setHttpClient(this);
    }

    public void setApiKey(String[] apiKeys) {
        this.apiKeys = apiKeys;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public RequestHeaders getRequestFactory() {
        return requestFactory;
    }

    /**
     * The base URL is the first entry of ChangKoehan's urls; null while none is set.
     */
    public String getUrl(String feature) {
        List<String> urls = ChangKoehan.getInstance().urls;
        if (urls == null || urls.isEmpty()) {
            return null;
        }
        return urls.get(0) + "/" + feature;
    }

    /**
     * Applies to the calls made after it.
     */
    public void setTimeout(long seconds) {
        client = client.newBuilder()
                .connectTimeout(seconds, TimeUnit.SECONDS)
                .readTimeout(seconds, TimeUnit.SECONDS)
                .build();
    }

    private Request buildRequest(String url, Headers headers, int method, String body) {
        Request.Builder builder = new Request.Builder().url(url).headers(headers);
        if (method == 1) {
            builder.post(RequestBody.create(JSON, body));
        }
        return builder.build();
    }

    public Response execute(String url, Headers headers, int method, String body) throws IOException {
        return executeRequest(buildRequest(url, headers, method, body));
    }

    public Response executeRequest(Request request) throws IOException {
        return client.newCall(request).execute();
    }

    /**
     * A 2xx answer goes to onSuccess; any other answer, or none (status 0), to onFailure, and then
     * to RetryManager with the given strategy when there is one. The callback may be null.
     */
    public void executeAsync(String url, Headers headers, int method, String body,
                             final ResponseCallback callback, final DelayStrategy retry) {
        final Request request = buildRequest(url, headers, method, body);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(0, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text;
                try {
                    text = response.body().string();
                } catch (IOException e) {
                    fail(0, e.toString());
                    return;
                } finally {
                    response.close();
                }
                if (!response.isSuccessful()) {
                    fail(response.code(), text);
                } else if (callback != null) {
                    callback.onSuccess(text);
                }
            }

            private void fail(int statusCode, String text) {
                if (retry != null) {
                    RetryManager.getInstance().scheduleRetry(request, retry);
                }
                if (callback != null) {
                    callback.onFailure(statusCode, text);
                }
            }
        });
    }
}
