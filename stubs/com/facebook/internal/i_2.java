// Stand-in for the Facebook SDK Validate (name as the app calls it).
package com.facebook.internal;

public final class i_2 {
    private i_2() {
    }

    /**
     * Checks that the SDK is initialised; the stand-in always is.
     */
    public static void k() {
    }
}
