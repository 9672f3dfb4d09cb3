// Stand-in for Firebase Crashlytics (names as the app calls them).
package jb;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Firebase Crashlytics: a() is getInstance(), b() records a non-fatal throwable.
 */
public final class b_2 {
    private static final b_2 INSTANCE = new b_2();

    public final List<Throwable> recorded = new ArrayList<>();

    public static b_2 a() {
        return INSTANCE;
    }

    public synchronized void b(Throwable throwable) {
        Log.w("FirebaseCrashlytics", "recorded: " + throwable);
        recorded.add(throwable);
    }
}
