// Stand-in for the Facebook SDK.
package com.facebook;

import android.app.ActivityThread;
import android.content.Context;

/**
 * The SDK initialises itself with the application.
 */
public final class FacebookSdk {
    /**
     * When set, the login runs in this app instead of switching to the Facebook app.
     */
    public static boolean bypassAppSwitch;

    private static final int CALLBACK_REQUEST_CODE_OFFSET = 0xface;

    private FacebookSdk() {
    }

    public static Context getApplicationContext() {
        return ActivityThread.currentApplication();
    }

    public static int getCallbackRequestCodeOffset() {
        return CALLBACK_REQUEST_CODE_OFFSET;
    }
}
