// Stand-in for the CleverTap Logger (name as the app calls it).
package com.facebook.internal;

import android.util.Log;

public final class e0_2 {
    private e0_2() {
    }

    public static void g(String message) {
        Log.d("CleverTap", message);
    }

    public static void i(String message) {
        Log.v("CleverTap", message);
    }
}
