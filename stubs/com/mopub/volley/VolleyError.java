// Stand-in for the network error of the com.mopub SDK's request library, which can't be had.
package com.mopub.volley;

public class VolleyError extends Exception {

    public VolleyError(String message) {
        super(message);
    }
}
