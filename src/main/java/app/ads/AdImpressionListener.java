/*
 * Turns each IronSource impression callback into a Firebase ad_impression event, a log line and a
 * local-storage entry on the WebView bridge. A missing network, format, instance name or precision
 * each falls back to "unknown". A missing revenue is only warned about and is still passed on as
 * null. The three collaborators are fixed at construction, and the listener keeps no other state.
 */
package app.ads;

import android.util.Log;

import com.welmevel.sup.android.Analytics;
import com.welmevel.sup.android.AppLogger;
import com.welmevel.sup.android.WebViewBridge;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;

import java.util.HashMap;
import java.util.Map;

public final class AdImpressionListener implements ImpressionDataListener {

    public final WebViewBridge bridge;
    public final Analytics analytics;
    public final AppLogger logger;

    public AdImpressionListener(final WebViewBridge bridge, final Analytics analytics, final AppLogger logger) {
        this.bridge = bridge;
        this.analytics = analytics;
        this.logger = logger;
    }

    @Override
    public void onImpressionSuccess(final ImpressionData impressionData) {
        // A null callback argument is only logged, and nothing reaches Firebase or the bridge.
        if (impressionData == null) {
            logger.w("f4.c", "AdManager | onImpressionSuccess | impressionData is null");
        } else {
            // The full data map is rendered to a string once and reused for both the info log and
            // the stored bridge entry.
            final String impressionDataStr = impressionData.getAllData().toString();
            logger.i("f4.c", "AdManager | onImpressionSuccess | impressionData: " + impressionDataStr);

            final String adSource = impressionData.getAdNetwork();
            // Null and empty are treated alike: an ad network of "" becomes "unknown", so Firebase
            // never receives a blank ad_source.
            final String adSourceStr = (adSource == null || adSource.isEmpty()) ? "unknown" : adSource;

            final String adFormat = impressionData.getAdFormat();
            final String adFormatStr = (adFormat == null || adFormat.isEmpty()) ? "unknown" : adFormat;

            final String adUnitName = impressionData.getInstanceName();
            final String adUnitNameStr = (adUnitName == null || adUnitName.isEmpty()) ? "unknown" : adUnitName;

            final String precision = impressionData.getPrecision();
            final String precisionStr = (precision == null || precision.isEmpty()) ? "unknown" : precision;

            // Revenue is boxed and may be null. The warning goes through the platform Log rather
            // than the injected logger, and the null still goes to logAdImpression as the value.
            final Double revenue = impressionData.getRevenue();
            if (revenue == null) {
                Log.w("f4.c", "AdRevenue | impression without revenue | adSource: " + adSourceStr + ", adUnitName: " + adUnitNameStr);
            }

            // ===== [Log to Firebase Analytics] ==========================================
            analytics.firebaseWrapper.logAdImpression(
                    "ironSource",       // ad_platform
                    adSourceStr,        // ad_source
                    adFormatStr,        // ad_format          
                    adUnitNameStr,      // ad_unit_name          
                    "USD",              // currency 
                    precisionStr,       // precision   
                    revenue);           // value

            analytics.logger.i("com.welmevel.sup.android.i", "AdRevenue | logged ad_impression to Firebase | " +
                    "ad_platform: " + "ironSource" + ", " +
                    "ad_source: " + adSourceStr + ", " +
                    "ad_format: " + adFormatStr + ", " +
                    "ad_unit_name: " + adUnitNameStr + ", " +
                    "currency: USD, " +
                    "value: " + revenue + ", " +
                    "precision: " + precisionStr
            );
            // =============================================================================

            final Map<String, String> localStorage = new HashMap<>();
            // The map holds one key, so each impression sends only its own raw data under
            // lastOpenedAdImpressionData.
            localStorage.put("lastOpenedAdImpressionData", impressionDataStr);
            bridge.setLocalStorage(localStorage);
        }
    }
}
