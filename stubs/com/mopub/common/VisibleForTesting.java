// Stand-in for the marker annotation of the com.mopub SDK, which can't be had. It marks a member made
// visible for tests, and does nothing.
package com.mopub.common;

public @interface VisibleForTesting {
}
