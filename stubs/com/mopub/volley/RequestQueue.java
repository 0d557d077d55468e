// Stand-in for the request queue of the com.mopub SDK's request library, which can't be had. It runs
// each request with okhttp against the URL the request names and hands the result back on the main
// thread, unless the request was cancelled meanwhile.
package com.mopub.volley;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class RequestQueue {

    private final OkHttpClient client = new OkHttpClient();

    public void add(final Request request) {
        HttpUrl url = HttpUrl.parse(request.getUrl());
        if (url == null) {
            deliver(request, null, new VolleyError("Invalid request url: " + request.getUrl()));
            return;
        }
        client.newCall(new okhttp3.Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(request, null, new VolleyError(e.toString()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response body = response) {
                    if (body.isSuccessful()) {
                        deliver(request, body.body().string(), null);
                    } else {
                        deliver(request, null, new VolleyError("HTTP " + body.code()));
                    }
                }
            }
        });
    }

    private static void deliver(final Request request, final String body, final VolleyError error) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (request.isCanceled()) {
                return;
            }
            if (error != null) {
                request.deliverError(error);
            } else {
                request.deliverResponse(body);
            }
        });
    }
}
