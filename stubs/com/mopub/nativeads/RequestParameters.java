// Stand-in for the optional parameters of a com.mopub SDK native request, which can't be had: the
// keywords a host sends with the request.
package com.mopub.nativeads;

public class RequestParameters {

    private final String keywords;

    public RequestParameters(String keywords) {
        this.keywords = keywords;
    }

    public String getKeywords() {
        return keywords;
    }
}
