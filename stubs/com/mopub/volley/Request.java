// Stand-in for the request base class of the com.mopub SDK's request library, which can't be had: a
// GET of one URL that RequestQueue runs, and that cancel() stops from delivering its result.
package com.mopub.volley;

public abstract class Request {

    private final String url;
    private volatile boolean canceled;

    protected Request(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /** The body of a successful response, on the main thread. */
    protected abstract void deliverResponse(String body);

    /** A failed request, on the main thread. */
    protected abstract void deliverError(VolleyError error);
}
