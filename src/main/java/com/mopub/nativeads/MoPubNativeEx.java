package com.mopub.nativeads;

import android.content.Context;

import com.mopub.common.AdFormat;
import com.mopub.common.Preconditions;
import com.mopub.common.VisibleForTesting;
import com.mopub.common.logging.MoPubLog;
import com.mopub.common.util.DeviceUtils;
import com.mopub.network.AdRequest;
import com.mopub.network.Networking;
import com.mopub.volley.RequestQueue;
import com.mopub.volley.VolleyError;

import java.lang.ref.WeakReference;

public class MoPubNativeEx {

    /**
     * Held weakly so this object never keeps an Activity alive on its own.
     */
    private final WeakReference<Context> mContext;

    private final String mAdUnitId;

    private final AdRequest.Listener mVolleyListener;

    private AdRequest mNativeRequest;

    @VisibleForTesting
    public MoPubNativeEx(Context context, final String adUnitId, AdRequest.Listener listener) {
        Preconditions.checkNotNull(context, "Context may not be null.");
        Preconditions.checkNotNull(adUnitId, "AdUnitId may not be null.");
        Preconditions.checkNotNull(listener, "MoPubNativeNetworkListener may not be null.");

        mContext = new WeakReference<Context>(context);
        mAdUnitId = adUnitId;
        mVolleyListener = listener;
    }

    /**
     * Generates the MoPub ad server URL.
     *
     * @param requestParameters A parameters object that holds optional information that can be associated with
     *                          a request.
     * @param sequenceNumber    Used for waterfalling. If an ad fails to fill, incrementing the sequence
     *                          number allows the next ad in the waterfall to be returned.
     * @return The request URL.
     * @throws VolleyError If the context or the network is unavailable.
     */
    @SuppressWarnings("WeakerAccess")
    private String getRequestURL(final RequestParameters requestParameters, final Integer sequenceNumber) throws VolleyError {
        final Context context = getContextOrDestroy();

        if (context == null) {
            throw new VolleyError("Context is unavailable.");
        }

        // Checked before the URL is built, so a missing network surfaces as a VolleyError to the
        // caller.
        if (!DeviceUtils.isNetworkAvailable(context)) {
            throw new VolleyError("Network is unavailable.");
        }

        NativeUrlGenerator urlGenerator = new NativeUrlGenerator(context).withAdUnitId(mAdUnitId).withRequest(requestParameters);

        // A null sequence number leaves the parameter out; the public overloads always pass null.
        if (sequenceNumber != null) {
            urlGenerator.withSequenceNumber(sequenceNumber);
        }

        return urlGenerator.generateUrlString("ads.mopub.com");
    }

    public void destroy() {
        // After clearing, getContextOrDestroy always returns null, so no further URLs or requests
        // are produced.
        mContext.clear();
        if (mNativeRequest != null) {
            mNativeRequest.cancel();
            mNativeRequest = null;
        }
    }

    Context getContextOrDestroy() {
        Context context = mContext.get();
        if (context == null) {
            // Once the Context has been collected, this cancels any in-flight request and keeps
            // the reference cleared, so every later call also sees null and does nothing.
            destroy();
            MoPubLog.d("Weak reference to Activity Context in MoPubNative became null. This instance of MoPubNative " + "is destroyed and No more requests will be processed.");
        }
        return context;
    }

    public String getRequestURL() throws VolleyError {
        return getRequestURL(null, null);
    }

    public String getRequestURL(RequestParameters params) throws VolleyError {
        return getRequestURL(params, null);
    }

    /**
     * Requests a Native Ad from MoPub's ad server.
     *
     * @param requestUrl The URL to request the ad from.
     */
    public void requestNativeAd(String requestUrl) {
        Context context = getContextOrDestroy();
        if (context == null) {
            // Failures here go to the listener instead of being thrown, unlike getRequestURL,
            // which throws VolleyError.
            mVolleyListener.onErrorResponse(new VolleyError("Context is Null."));
            return;
        }

        if (requestUrl == null) {
            mVolleyListener.onErrorResponse(new VolleyError("Invalid request url."));
            return;
        }

        // Kept in a field so destroy() can cancel it.
        mNativeRequest = new AdRequest(requestUrl, AdFormat.NATIVE, mAdUnitId, context, mVolleyListener);
        RequestQueue requestQueue = Networking.getRequestQueue(context);
        requestQueue.add(mNativeRequest);
    }
}
