/*
 * Logs ad impressions to Firebase Analytics through the instance obtained for the activity passed
 * in at construction.
 */
package app.tracking;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welmevel.sup.android.MainActivity;

/**
 * Firebase Analytics for one activity.
 */
public final class AnalyticsTracker {
    public final FirebaseAnalytics firebaseAnalytics;

    public AnalyticsTracker(MainActivity activity) {
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    /**
     * Logs "ad_impression"; a null value is left out of the event.
     */
    public void logAdImpression(String adPlatform, String adSource, String adFormat, String adUnitName,
                                String currency, String precision, Double value) {
        Bundle params = new Bundle();
        // String parameters are put even when null, while the numeric value gets an explicit null
        // check below.
        params.putString("ad_platform", adPlatform);
        params.putString("ad_source", adSource);
        params.putString("ad_format", adFormat);
        params.putString("ad_unit_name", adUnitName);
        params.putString("currency", currency);
        params.putString("precision", precision);
        if (value != null) {
            // Unboxing happens only after the check, so a null Double never throws here; e.g. 0.25
            // is logged as a double.
            params.putDouble("value", value);
        }
        firebaseAnalytics.logEvent("ad_impression", params);
    }
}
