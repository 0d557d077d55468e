// Stand-in for the argument checks of the com.mopub SDK, which can't be had.
package com.mopub.common;

public final class Preconditions {

    private Preconditions() {
    }

    /** Throws a NullPointerException with the given message when the reference is null. */
    public static void checkNotNull(Object reference, String errorMessage) {
        if (reference == null) {
            throw new NullPointerException(errorMessage);
        }
    }
}
