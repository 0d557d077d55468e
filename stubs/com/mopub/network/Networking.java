// Stand-in for the network entry point of the com.mopub SDK, which can't be had: one request queue
// for the process.
package com.mopub.network;

import android.content.Context;

import com.mopub.volley.RequestQueue;

public final class Networking {

    private static RequestQueue requestQueue;

    private Networking() {
    }

    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = new RequestQueue();
        }
        return requestQueue;
    }
}
