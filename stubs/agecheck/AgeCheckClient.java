// Stand-in for Google Play Age Signals.
package agecheck;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.internal.playcore_age_signals.zzo;

/**
 * The age signals client. The stand-in has no age signals service, so service stays null.
 */
public final class AgeCheckClient {
    public static final Logger logger = new Logger();

    public final zzo service;

    public AgeCheckClient(Context context) {
        this.service = null;
    }

    public static final class Logger {
        public void zza(String format, Object... args) {
            Log.i("AgeSignals", String.format(format, args));
        }
    }
}
