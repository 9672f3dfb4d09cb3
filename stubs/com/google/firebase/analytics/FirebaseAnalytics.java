// Stand-in for Firebase Analytics.
package com.google.firebase.analytics;

import android.content.Context;

import com.google.android.gms.internal.measurement.zzfb;

/**
 * Firebase Analytics: a is the measurement client that events and user properties go to.
 */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public final zzfb a = new zzfb();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }
}
