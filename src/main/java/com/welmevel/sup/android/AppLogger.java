package com.welmevel.sup.android;

import android.util.Log;

/**
 * Logging handle passed to the app's components; it carries no state.
 */
public final class AppLogger {

    public void d(String tag, String message) {
        Log.d(tag, message);
    }

    public void i(String tag, String message) {
        Log.i(tag, message);
    }

    public void w(String tag, String message) {
        Log.w(tag, message);
    }

    public void e(String tag, String message) {
        Log.e(tag, message);
    }
}
