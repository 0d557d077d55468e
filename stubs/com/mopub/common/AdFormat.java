// Stand-in for the ad formats of the com.mopub SDK, which can't be had: the one a native request uses.
package com.mopub.common;

public enum AdFormat {
    NATIVE
}
