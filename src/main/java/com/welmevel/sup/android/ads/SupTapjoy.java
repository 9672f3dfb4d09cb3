/*
 * Connects to the Tapjoy SDK, keeps one offerwall placement loaded, and reports whether it is
 * available, opened or closed to the JavaScript side through jsInterface.callJSMethod. The
 * sequence is: init calls Tapjoy.connect with this object as the connect listener, then
 * onConnectSuccess marks the SDK connected and calls requestPlacement, which asks the placement to
 * load content. onContentReady then tells JS that the offerwall is available, showOfferwall
 * displays it, and onContentDismiss reports the close and requests the next content. Failures in
 * init and showOfferwall go to activity.recordException instead of being thrown. The
 * placementHasRequested flag stops a second request from starting while one is still in flight.
 */
package com.welmevel.sup.android.ads;

import android.content.Context;
import android.text.TextUtils;

import com.welmevel.sup.android.SupJavascriptInterface;
import com.welmevel.sup.android.SupLogger;
import com.welmevel.sup.android.SupMainActivity;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPrivacyPolicy;
import com.tapjoy.TJStatus;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

public class SupTapjoy extends TJConnectListener implements TJPlacementListener {
    private static final String DEBUG_TAG = SupTapjoy.class.getName();

    private final SupMainActivity activity;
    private final SupJavascriptInterface jsInterface;
    private final SupLogger logger;
    /**
     * Stays null until requestPlacement first runs; each later request replaces it with a new
     * placement.
     */
    private TJPlacement placement;

    /**
     * Package-private and written only by the two connect callbacks.
     */
    boolean isTapjoyConnected = false;
    /**
     * True from the moment requestPlacement issues a request until onRequestSuccess or
     * onRequestFailure clears it.
     */
    private boolean placementHasRequested = false;
    private String offerwallPlacementName;

    public SupTapjoy(SupMainActivity activity, SupLogger logger, SupJavascriptInterface jsInterface) {
        this.activity = activity;
        this.logger = logger;
        this.jsInterface = jsInterface;
    }

    public void init(String userId, String sdkKey, String offerwallPlacementName) {
        // The name is stored before the key check, so it is set even when the connect step is
        // skipped; without a connect, though, requestPlacement is never reached.
        this.offerwallPlacementName = offerwallPlacementName;

        // With a null or empty key this records a non-fatal exception and returns without
        // connecting, so no placement ever loads and isOfferwallAvailable keeps returning false.
        if (sdkKey == null || TextUtils.isEmpty(sdkKey)) {
            activity.recordException(new DummyTapjoyException("TapJoy sdkKey is null or empty"));
            return;
        }

        this.activity.appContext.getLogger().d(DEBUG_TAG, "initTapjoy | sdkKey: " + sdkKey);
        Hashtable<String, Object> connectFlags = new Hashtable<>();
        connectFlags.put("TJC_OPTION_USER_ID", userId);
        Context context = this.activity.getApplicationContext();

        if (context == null) {
            activity.recordException(new DummyTapjoyException("TapJoy context is null or empty"));
            return;
        }

        // Because this object is the listener, the result arrives later through onConnectSuccess
        // or onConnectFailure.
        Tapjoy.connect(context, sdkKey, connectFlags, this);
    }

    /**
     * Static because it acts on the SDK-wide privacy policy rather than on this instance; it maps
     * true and false to TJStatus.TRUE and TJStatus.FALSE.
     */
    public static void setConsent(boolean consent) {
        // Set GDPR Consent.
        TJPrivacyPolicy privacyPolicy = Tapjoy.getPrivacyPolicy();
        if (consent) {
            privacyPolicy.setUserConsent(TJStatus.TRUE);
        } else {
            privacyPolicy.setUserConsent(TJStatus.FALSE);
        }
    }

    public void showOfferwall() {
        // Both guards record an exception and return instead of throwing, so the caller sees
        // nothing; callers are expected to check isOfferwallAvailable first.
        if (placement == null) {
            activity.recordException(new DummyTapjoyException("TapJoy placement is null"));
            return;
        }

        if (!placement.isContentReady()) {
            activity.recordException(new DummyTapjoyException("TapJoy placement content is not ready"));
            return;
        }

        logger.d(DEBUG_TAG, "TapJoy show offerwall");
        placement.showContent();
    }

    public boolean isOfferwallAvailable() {
        if (placement == null) {
            logger.d(DEBUG_TAG, "isOfferwallAvailable: TapJoy placement is null");
            return false;
        }
        boolean isAvailable = placement.isContentReady();
        logger.d(DEBUG_TAG, "TapJoy is offerwall available: " + isAvailable);
        return isAvailable;
    }

    /**
     * Three guards are checked in order, and a call that hits any of them does nothing. Only a
     * later connect success or a content dismiss calls this again.
     */
    private void requestPlacement() {
        if (!isTapjoyConnected) {
            logger.d(DEBUG_TAG, "requestPlacement: TapJoy is not connected");
            return;
        }

        if (placementHasRequested) {
            logger.d(DEBUG_TAG, "requestPlacement: TapJoy placement has already requested");
            return;
        }

        if (TextUtils.isEmpty(offerwallPlacementName)) {
            logger.d(DEBUG_TAG, "requestPlacement: TapJoy offerwallPlacementName is null or empty");
            return;
        }

        // The placement is created with this object as its listener, so all the placement
        // callbacks below arrive here.
        placement = Tapjoy.getPlacement(offerwallPlacementName, this);
        placement.requestContent();
        placementHasRequested = true;
    }

    private static class DummyTapjoyException extends RuntimeException {
        public DummyTapjoyException(String message) {
            super(message);
        }
    }

    // SDK Callbacks
    //*******************************************************************************************************************************

    // Tapjoy Connect Callback

    @Override
    public void onConnectFailure(int i, String s) {
        // Leaves any existing placement as it is and schedules no retry.
        logger.d(DEBUG_TAG, "TapJoy connect failed");
        isTapjoyConnected = false;
    }

    @Override
    public void onConnectSuccess() {
        logger.d(DEBUG_TAG, "TapJoy connect success");
        isTapjoyConnected = true;

        // Binds the SDK to the activity before the first content request is made.
        Tapjoy.setActivity(activity);

        requestPlacement();
    }

    // Placement Callback
    //*******************************************************************************************************************************

    @Override
    public void onRequestSuccess(TJPlacement tjPlacement) { // triggered by TJPlacement::requestContent()
        // Only clears the in-flight flag; readiness to show is reported separately by
        // onContentReady.
        placementHasRequested = false;
        logger.d(DEBUG_TAG, "TapJoy request success");
    }

    @Override
    public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) { // triggered by TJPlacement::requestContent()
        placementHasRequested = false;
        logger.d(DEBUG_TAG, "TapJoy request failed");
    }

    @Override
    public void onContentReady(TJPlacement tjPlacement) { // Content is ready to be shown to the user.
        logger.d(DEBUG_TAG, "TapJoy content ready: " + placement.isContentReady());
        // Sends readiness to the JS handler as the string "true" or "false".
        jsInterface.callJSMethod("onOfferwallAvailable", Boolean.toString(placement.isContentReady()));
    }

    @Override
    public void onContentShow(TJPlacement tjPlacement) { // Triggered by TJPlacement::showContent()
        logger.d(DEBUG_TAG, "TapJoy content show");
        jsInterface.callJSMethod("onOfferwallOpened");
    }

    @Override
    public void onContentDismiss(TJPlacement tjPlacement) { // Content has been dismissed.
        logger.d(DEBUG_TAG, "TapJoy content dismiss");
        // Reports the close first, then the current availability, then starts preloading the next
        // content.
        jsInterface.callJSMethod("onOfferwallClosed");
        logger.d(DEBUG_TAG, "TapJoy content ready: " + placement.isContentReady());
        jsInterface.callJSMethod("onOfferwallAvailable", Boolean.toString(placement.isContentReady()));

        // Skipped if a request is still in flight or the SDK is not connected.
        requestPlacement(); // preload the next content
    }

    @Override
    public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {
        // The purchase, reward and click callbacks only log; nothing is granted or forwarded from
        // here.
        logger.d(DEBUG_TAG, "TapJoy purchase request");
    }

    @Override
    public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {
        logger.d(DEBUG_TAG, "TapJoy reward request");
    }

    @Override
    public void onClick(TJPlacement tjPlacement) {
        logger.d(DEBUG_TAG, "TapJoy click");
    }
}
