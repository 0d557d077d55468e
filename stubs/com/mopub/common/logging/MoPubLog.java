// Stand-in for the log of the com.mopub SDK, which can't be had: debug messages go to logcat under
// the tag MoPub.
package com.mopub.common.logging;

import android.util.Log;

public final class MoPubLog {

    private MoPubLog() {
    }

    public static void d(String message) {
        Log.d("MoPub", message);
    }
}
