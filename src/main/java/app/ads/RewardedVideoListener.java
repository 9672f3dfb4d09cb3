/*
 * Forwards IronSource rewarded video callbacks to the WebView bridge as named adManager events.
 * Availability changes carry "true" or "false", and show failures carry a JSON object with the
 * error code and message. Clicks and rewards carry the placement as JSON from JsonUtils. Opening
 * sends opened then started, and closing sends ended then closed, so each of these callbacks
 * yields two bridge events in a fixed order. When building the JSON fails, the error is recorded
 * on the activity and the event is dropped.
 */
package app.ads;

import com.welmevel.sup.android.AppLogger;
import com.welmevel.sup.android.MainActivity;
import com.welmevel.sup.android.WebViewBridge;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

import org.json.JSONException;
import org.json.JSONObject;

import json.JsonUtils;

public final class RewardedVideoListener implements LevelPlayRewardedVideoListener {

    public final MainActivity activity;
    public final WebViewBridge bridge;
    public final AppLogger logger;

    public RewardedVideoListener(final MainActivity activity, final WebViewBridge bridge, final AppLogger logger) {
        this.bridge = bridge;
        this.logger = logger;
        this.activity = activity;
    }

    @Override
    public void onAdAvailable(AdInfo adInfo) {
        logger.i("f4.d", "AdManager | onAdAvailable");

        // The AdInfo argument is ignored, and availability is always reported as "true".
        final String availableStr = Boolean.toString(true);
        bridge.callNativeAppInterface("adManager.onRewardedVideoAvailabilityChanged", availableStr, null);
    }

    @Override
    public void onAdUnavailable() {
        logger.i("f4.d", "AdManager | onAdUnavailable");

        final String availableStr = Boolean.toString(false);
        bridge.callNativeAppInterface("adManager.onRewardedVideoAvailabilityChanged", availableStr, null);
    }

    @Override
    public void onAdOpened(final AdInfo adInfo) {
        logger.i("f4.d", "AdManager | onAdOpened");

        bridge.callNativeAppInterface("adManager.onRewardedVideoAdOpened", null, null);

        logger.i("f4.d", "AdManager | onRewardedVideoAdStarted");
        bridge.callNativeAppInterface("adManager.onRewardedVideoAdStarted", null, null);
    }

    @Override
    public void onAdShowFailed(final IronSourceError ironSourceError, final AdInfo adInfo) {
        try {
            final JSONObject errorObject = new JSONObject();
            // The payload has just the two keys mErrorCode and mErrorMsg, and the AdInfo is not
            // included.
            errorObject.put("mErrorCode", ironSourceError.getErrorCode());
            errorObject.put("mErrorMsg", ironSourceError.getErrorMessage());

            final String placementStr = errorObject.toString();

            logger.i("f4.d", "AdManager | onAdShowFailed " + placementStr);
            bridge.callNativeAppInterface("adManager.onRewardedVideoAdShowFailed", placementStr, null);
        } catch (JSONException e) {
            activity.recordException(e);
        }
    }

    @Override
    public void onAdClicked(Placement placement, AdInfo adInfo) {
        try {
            // JsonUtils converts the IronSource placement, and a JSONException there means no
            // click event is sent.
            final String placementStr = JsonUtils.placementToJson(placement).toString();
            logger.i("f4.d", "AdManager | onAdClicked " + placementStr);

            bridge.callNativeAppInterface("adManager.onRewardedVideoAdClicked", placementStr, null);
        } catch (JSONException e) {
            activity.recordException(e);
        }
    }


    @Override
    public void onAdRewarded(Placement placement, AdInfo adInfo) {
        try {
            // Rewards use the same conversion as clicks but a different event name. A JSON failure
            // loses the reward event and is only recorded on the activity.
            final String placementStr = JsonUtils.placementToJson(placement).toString();
            logger.i("f4.d", "AdManager | onRewardedVideoAdRewarded " + placementStr);

            bridge.callNativeAppInterface("adManager.onRewardedVideoAdRewarded", placementStr, null);
        } catch (JSONException e) {
            activity.recordException(e);
        }
    }

    @Override
    public void onAdClosed(final AdInfo adInfo) {
        // Ended is sent before closed, mirroring the opened and started pair in onAdOpened.
        logger.i("f4.d", "AdManager | onRewardedVideoAdEnded");
        bridge.callNativeAppInterface("adManager.onRewardedVideoAdEnded", null, null);

        logger.i("f4.d", "AdManager | onAdClosed");
        bridge.callNativeAppInterface("adManager.onRewardedVideoAdClosed", null, null);
    }
}
