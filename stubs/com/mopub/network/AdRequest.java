// Stand-in for the ad request of the com.mopub SDK, which can't be had. It asks the URL it is given
// for an ad: a failure goes to its listener, a response is logged (no ad is built from it here).
package com.mopub.network;

import android.content.Context;

import com.mopub.common.AdFormat;
import com.mopub.common.logging.MoPubLog;
import com.mopub.volley.Request;
import com.mopub.volley.VolleyError;

public class AdRequest extends Request {

    public interface Listener {
        void onErrorResponse(VolleyError volleyError);
    }

    private final AdFormat adFormat;
    private final String adUnitId;
    private final Listener listener;

    public AdRequest(String url, AdFormat adFormat, String adUnitId, Context context, Listener listener) {
        super(url);
        this.adFormat = adFormat;
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    @Override
    protected void deliverResponse(String body) {
        MoPubLog.d(adFormat + " ad response for " + adUnitId + ": " + body.length() + " characters");
    }

    @Override
    protected void deliverError(VolleyError error) {
        listener.onErrorResponse(error);
    }
}
