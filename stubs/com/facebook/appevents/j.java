// Stand-in for a Facebook SDK string helper (name as the app calls it).
package com.facebook.appevents;

public final class j {
    private j() {
    }

    /**
     * Whether the string is null or empty.
     */
    public static boolean r(String value) {
        return value == null || value.isEmpty();
    }
}
