// Stand-in for Google Play Age Signals (names as the app calls them).
package com.google.android.gms.internal.playcore_age_signals;

import agecheck.AgeCheckCallback;

import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * The age signals service connection.
 */
public abstract class zzo {
    public abstract void zzt(AgeCheckCallback callback, TaskCompletionSource source);
}
