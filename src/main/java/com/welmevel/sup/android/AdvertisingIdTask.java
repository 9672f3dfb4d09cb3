/*
 * Reads the Google advertising ID on a background thread and writes it under the GAID preference
 * key when the task finishes. The activity is held weakly, and if it is gone, finishing or
 * destroyed, no lookup runs and null is written.
 */
package com.welmevel.sup.android;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.lang.ref.WeakReference;

public final class AdvertisingIdTask extends AsyncTask<Void, Void, String> {
    /**
     * Weak, so the task does not keep a closed activity alive while the lookup runs.
     */
    public final WeakReference<MainActivity> activityRef;
    public final PreferencesStore prefs;
    public final AppLogger logger;

    public AdvertisingIdTask(MainActivity activity, AppLogger logger, PreferencesStore prefs) {
        activityRef = new WeakReference<>(activity);
        this.prefs = prefs;
        this.logger = logger;
    }

    @Override
    public String doInBackground(Void... voids) {
        String id = null;
        MainActivity mainActivity = activityRef.get();
        if (mainActivity != null && !mainActivity.isFinishing() && !mainActivity.isDestroyed()) {

            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mainActivity.getApplicationContext());
                Log.i("com.welmevel.sup.android.f", "getAdvertisementID | info id=" + adInfo.getId() + ", isLimitAdTrackingEnabled=" + adInfo.isLimitAdTrackingEnabled());
                // When the user has limited ad tracking, id stays null, so null is what gets
                // stored.
                if (!adInfo.isLimitAdTrackingEnabled()) {
                    id = adInfo.getId();
                }

            } catch (GooglePlayServicesNotAvailableException | IOException | GooglePlayServicesRepairableException e) {
                // Play services and I/O failures are logged and reported to Crashlytics, and the
                // task still returns null.
                Log.e("com.welmevel.sup.android.f", " ", e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return id;
    }

    @Override
    public void onPostExecute(String id) {
        // Runs on the main thread after doInBackground and writes whatever it returned, null
        // included.
        prefs.editor.putString("GAID", id).apply();
    }
}
