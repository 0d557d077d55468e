// Stand-in for the error codes of the com.mopub SDK, which can't be had: the one a banner adapter
// reports.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    UNSPECIFIED
}
