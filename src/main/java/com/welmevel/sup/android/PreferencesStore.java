package com.welmevel.sup.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wrapper around the app's {@code BL_PREFERENCES} SharedPreferences file.
 *
 * <ul>
 *   <li>{@link #firstOpen} — the {@code isFirstOpen} value read at construction
 *       time (defaults to {@code true} when the key is missing).</li>
 *   <li>{@link #preferences} and {@link #editor} — exposed for direct reads
 *       and writes elsewhere.</li>
 * </ul>
 *
 * <p>On construction it always writes {@code isFirstOpen=false}, and on the
 * first open also stores the current time as {@code firstOpenTime}.
 */
public final class PreferencesStore {

    public final SharedPreferences preferences;
    public final android.content.SharedPreferences.Editor editor;
    public Boolean firstOpen = false;

    public PreferencesStore(MainActivity activity) {
        Context context = activity.getApplicationContext();
        this.preferences = context.getSharedPreferences("BL_PREFERENCES", Context.MODE_PRIVATE);
        this.editor = this.preferences.edit();
        // This must be read before the write below, which would otherwise make it always false.
        this.firstOpen = this.preferences.getBoolean("isFirstOpen", true);
        // Every construction stores false, so only the first construction after install or a data
        // clear sees true.
        this.editor.putBoolean("isFirstOpen", false).apply();
        if (this.firstOpen) {
            // firstOpenTime is written only on that first open and is never overwritten
            // afterwards.
            this.editor.putLong("firstOpenTime", System.currentTimeMillis()).apply();
        }
    }
}
