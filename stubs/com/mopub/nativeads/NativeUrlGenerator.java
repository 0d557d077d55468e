// Stand-in for the native request URL builder of the com.mopub SDK, which can't be had. It builds
// https://HOST/native?id=AD_UNIT[&q=KEYWORDS][&seq=N] from what it is given.
package com.mopub.nativeads;

import android.content.Context;
import android.net.Uri;

class NativeUrlGenerator {

    private String adUnitId;
    private RequestParameters requestParameters;
    private Integer sequenceNumber;

    /**
     * The context is ignored here, whereas the MoPub SDK's generator uses it for device details it
     * adds to the URL.
     */
    NativeUrlGenerator(Context context) {
    }

    NativeUrlGenerator withAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    NativeUrlGenerator withRequest(RequestParameters requestParameters) {
        this.requestParameters = requestParameters;
        return this;
    }

    NativeUrlGenerator withSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
        return this;
    }

    String generateUrlString(String host) {
        Uri.Builder url = new Uri.Builder().scheme("https").authority(host).path("native")
                .appendQueryParameter("id", adUnitId);
        if (requestParameters != null && requestParameters.getKeywords() != null) {
            url.appendQueryParameter("q", requestParameters.getKeywords());
        }
        if (sequenceNumber != null) {
            url.appendQueryParameter("seq", String.valueOf(sequenceNumber));
        }
        return url.build().toString();
    }
}
