// Stand-in for Firebase Crashlytics.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Firebase Crashlytics: keeps the non-fatal throwables it would report.
 */
public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public final List<Throwable> recorded = new ArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void recordException(Throwable throwable) {
        Log.w("FirebaseCrashlytics", "recorded: " + throwable);
        recorded.add(throwable);
    }
}
