/*
 * Wraps the AppsFlyer library for one MainActivity so the rest of the app can start tracking and
 * log events through a single object. The constructor stores its collaborators, reads the dev key
 * into the static devKey and builds a ConversionListener around this tracker. appsFlyerLib is a
 * public field that stays null until it is assigned from outside, and start and trackEvent log and
 * return until then. openedFromPushNotification builds a one-entry value map and sends it through
 * trackEvent, so it is dropped as well while the library is missing.
 */
package ads.payload;

import android.util.Log;

import app.cache.EventLogger;
import app.callback.MultiCallbackHandler;

import com.appsflyer.AppsFlyerLib;
import com.doradogames.conflictnations.worldwar3.R;
import com.welmevel.sup.android.AppLogger;
import com.welmevel.sup.android.ConversionListener;
import com.welmevel.sup.android.MainActivity;
import com.welmevel.sup.android.PreferencesStore;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AppsFlyer for one activity. Analytics initialises the library and hands it over in
 * appsFlyerLib; until then every call only logs. running tells whether tracking was started and
 * not stopped since.
 */
public final class AppsFlyerTracker {
    /**
     * Static, so Analytics can hand it to the library right after this is built.
     */
    public static String devKey;

    public static HashMap conversionData;

    public final MainActivity activity;
    public final PreferencesStore prefs;
    public final String customDomain;
    public final AppLogger logger;
    public final EventLogger eventLogger;
    public final ConversionListener conversionListener;
    public final AtomicBoolean running = new AtomicBoolean(false);
    public AppsFlyerLib appsFlyerLib;

    public AppsFlyerTracker(MainActivity activity, PreferencesStore prefs, String customDomain, AppLogger logger, EventLogger eventLogger, MultiCallbackHandler context) {
        this.activity = activity;
        this.prefs = prefs;
        this.customDomain = customDomain;
        this.logger = logger;
        this.eventLogger = eventLogger;
        this.conversionListener = new ConversionListener(this);
        // The key is read through the handler's target cast to MainActivity, not through the
        // activity argument. Since devKey is static, each new tracker overwrites the value left by
        // the previous one.
        devKey = ((MainActivity) context.target).getString(R.string.appsflyer_dev_key);
    }

    public void start() {
        Log.i("cf.a1", "AppsFlyer start");
        if (appsFlyerLib == null) {
            Log.i("cf.a1", "AppsFlyer not initialized yet");
            return;
        }
        // The flag is set before the library's start call, so it already reads true while that
        // call runs.
        running.set(true);
        appsFlyerLib.start(activity);
    }

    public void trackEvent(String eventName, Map eventValues) {
        if (appsFlyerLib == null) {
            Log.i("cf.a1", "AppsFlyer not initialized yet");
            return;
        }
        // Events are logged against the application context, while start uses the activity itself.
        appsFlyerLib.logEvent(activity.getApplicationContext(), eventName, eventValues);
    }

    public void openedFromPushNotification(String notificationType) {
        Map<String, Object> eventValues = new HashMap<>();
        // A null notification type is stored as an empty string, so the map never holds a null
        // value.
        eventValues.put("type", notificationType == null ? "" : notificationType);
        trackEvent("af_opened_from_push_notification", eventValues);
    }
}
