package app.cache;

import android.util.Log;

import ads.payload.AppsFlyerTracker;

import com.appsflyer.SessionReadyListener;

/**
 * kind 6 is AppsFlyer's session-ready listener (target AppsFlyerTracker): tracking that was
 * started before the session was ready starts again now. kind 8 carries the PurchaseHandler that
 * receives the product offers (target).
 */
public final class CacheCallback implements SessionReadyListener {
    public final Object target;
    public final int kind;

    public CacheCallback(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onSessionReady() {
        AppsFlyerTracker tracker = (AppsFlyerTracker) this.target;
        Log.i("cf.a1", "AppsFlyer session ready");
        if (tracker.running.get()) {
            tracker.appsFlyerLib.start(tracker.activity);
        }
    }
}
