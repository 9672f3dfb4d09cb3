// Stand-in for Google Play Age Signals (names as the app calls them).
package com.google.android.gms.internal.playcore_age_signals;

import android.content.Context;

/**
 * zza gives the Play Store version; the stand-in has none.
 */
public final class zzr {
    private zzr() {
    }

    public static int zza(Context context) {
        return 0;
    }
}
