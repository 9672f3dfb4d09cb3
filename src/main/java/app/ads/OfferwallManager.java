/*
 * Drives a single Tapjoy offerwall placement and relays its lifecycle to the WebView bridge. A
 * successful connect sets connected and triggers requestPlacement. That method creates and
 * requests a placement only when connected, no request is pending and placementName is non-empty.
 * Either request callback clears the requested flag. Dismissing the content reports closed and
 * availability, then requests again, so the placement is refreshed after each viewing.
 */
package app.ads;

import android.text.TextUtils;

import cache.CorePlacement;
import app.cache.OfferwallError;
import cache.PlacementRegistry;

import com.welmevel.sup.android.AppLogger;
import com.welmevel.sup.android.MainActivity;
import com.welmevel.sup.android.WebViewBridge;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;

public final class OfferwallManager extends TJConnectListener implements TJPlacementListener {

    public static final int DEFAULT_VALUE = 0;

    public final MainActivity activity;
    public final AppLogger logger;
    public boolean connected = false;
    public boolean requested = false;
    /**
     * Must be set before connect succeeds, or the automatic request after connect is skipped until
     * requestPlacement is called again.
     */
    public String placementName;
    public final WebViewBridge bridge;
    /**
     * Replaced on every successful requestPlacement. The content callbacks read this field rather
     * than their argument.
     */
    public TJPlacement placement;

    public OfferwallManager(MainActivity activity, WebViewBridge bridge, AppLogger logger) {
        this.activity = activity;
        this.logger = logger;
        this.bridge = bridge;
    }

    public void requestPlacement() {
        if (!connected) {
            logger.d("f4.e", "requestPlacement: TapJoy is not connected");
            return;
        }

        if (requested) {
            logger.d("f4.e", "requestPlacement: TapJoy placement has already requested");
            return;
        }

        if (TextUtils.isEmpty(this.placementName)) {
            logger.d("f4.e", "requestPlacement: TapJoy offerwallPlacementName is null or empty");
            return;
        }

        // The placement is created while holding the registry lock
        final TJPlacement newPlacement;
        // Placement lookup and construction happen under PlacementRegistry.lock. The request
        // itself is issued after the lock is released.
        synchronized (PlacementRegistry.lock) {
            final CorePlacement corePlacement = PlacementRegistry.getCorePlacement(this.placementName, false);
            newPlacement = new TJPlacement(corePlacement, this);
        }
        this.placement = newPlacement;
        this.placement.a();
        // Set only after the request call returns, so an exception there leaves requested false
        // and a later call can retry.
        this.requested = true;
    }

    @Override
    public void onRequestSuccess(TJPlacement tjPlacement) {
        // Clearing the flag on success as well as failure lets requestPlacement run again, for
        // example after a dismiss.
        this.requested = false;
        logger.d("f4.e", "TapJoy request success");
    }

    /**
     * @param tjPlacement TJPlacement that was requested.
     * @param offerwallError The error that triggered this call.
     */
    @Override
    public void onRequestFailure(TJPlacement tjPlacement, OfferwallError offerwallError) {
        this.requested = false;
        logger.d("f4.e", "TapJoy request failed");
    }

    /**
     * @param tjPlacement TJPlacement that was successfully shown.
     */
    @Override
    public void onContentShow(TJPlacement tjPlacement) {
        logger.d("f4.e", "TapJoy content show");
        bridge.callNativeAppInterface("onOfferwallOpened", null, null);
    }

    @Override
    public void onContentReady(TJPlacement tjPlacement) {
        logger.d("f4.e", "TapJoy content ready: " + this.placement.a.n);
        bridge.callNativeAppInterface("onOfferwallAvailable", Boolean.toString(this.placement.a.n), null);
    }

    @Override
    public void onContentDismiss(TJPlacement tjPlacement) {
        logger.d("f4.e", "TapJoy content dismiss");
        // Closed is sent before the availability update, and the new request is issued last.
        bridge.callNativeAppInterface("onOfferwallClosed", null, null);
        logger.d("f4.e", "TapJoy content ready: " + this.placement.a.n);
        bridge.callNativeAppInterface("onOfferwallAvailable", Boolean.toString(this.placement.a.n), null);

        requestPlacement();
    }

    @Override
    public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {
        logger.d("f4.e", "TapJoy purchase request");
    }

    @Override
    public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {
        // Rewards are only logged, and no event is sent to the bridge.
        logger.d("f4.e", "TapJoy reward request");

    }

    @Override
    public void onClick(TJPlacement tjPlacement) {
        logger.d("f4.e", "TapJoy click");
    }

    @Override
    public void onConnectSuccess() {
        logger.d("f4.e", "TapJoy connect success");
        this.connected = true;
        requestPlacement();
    }

    @Override
    public void onConnectFailure(int errorCode, String errorString) {
        logger.d("f4.e", "TapJoy connect failed");
        // A failed connect blocks every later requestPlacement call until a new connect succeeds.
        this.connected = false;
    }
}
