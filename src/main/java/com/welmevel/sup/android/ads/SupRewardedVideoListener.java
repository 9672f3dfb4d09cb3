/*
 * Receives the SDK's rewarded-video events and passes each one to the JavaScript layer as a call
 * to "adManager." followed by the event name. AdManager.initListeners creates it and registers it
 * with the SDK. Open, close, start and end events call JS with no argument. The availability event
 * sends "true" or "false". Reward and click events send the placement as JSON, and a show failure
 * sends the error as JSON, both built by AdUtils. If building that JSON fails, the stack trace is
 * printed and JS is not called.
 */
package com.welmevel.sup.android.ads;

import com.welmevel.sup.android.SupJavascriptInterface;
import com.welmevel.sup.android.SupLogger;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import org.json.JSONException;

public class SupRewardedVideoListener implements RewardedVideoListener {
    private final static String DEBUG_TAG = SupRewardedVideoListener.class.getName();

    /**
     * Both collaborators are fixed at construction and shared by every callback.
     */
    private final SupJavascriptInterface jsInterface;
    private final SupLogger logger;

    public SupRewardedVideoListener(SupJavascriptInterface jsInterface, SupLogger logger) {
        this.jsInterface = jsInterface;
        this.logger = logger;
    }

    @Override
    public void onRewardedVideoAdOpened() {
        logger.i(DEBUG_TAG, "AdManager | onRewardedVideoAdOpened");
        jsInterface.callJSMethod("adManager.onRewardedVideoAdOpened");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        logger.i(DEBUG_TAG, "AdManager | onRewardedVideoAdClosed");
        jsInterface.callJSMethod("adManager.onRewardedVideoAdClosed");
    }

    @Override
    public void onRewardedVideoAvailabilityChanged(boolean isAvailable) {
        logger.i(DEBUG_TAG, "AdManager | onRewardedVideoAvailabilityChanged " + isAvailable);
        // The boolean becomes the string "true" or "false", matching what AdManager sends from its
        // own availability query.
        jsInterface.callJSMethod("adManager.onRewardedVideoAvailabilityChanged", Boolean.toString(isAvailable));
    }

    @Override
    public void onRewardedVideoAdStarted() {
        logger.i(DEBUG_TAG, "AdManager | onRewardedVideoAdStarted");
        jsInterface.callJSMethod("adManager.onRewardedVideoAdStarted");
    }

    @Override
    public void onRewardedVideoAdEnded() {
        logger.i(DEBUG_TAG, "AdManager | onRewardedVideoAdEnded");
        jsInterface.callJSMethod("adManager.onRewardedVideoAdEnded");
    }

    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
        // If serialisation throws, JS never learns of this reward, because only the stack trace is
        // printed.
        try {
            String jsonString = AdUtils.getPlacementJsonString(placement);
            logger.i(DEBUG_TAG, "AdManager | onRewardedVideoAdRewarded " + jsonString);
            jsInterface.callJSMethod("adManager.onRewardedVideoAdRewarded", jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
        try {
            // The error object is serialised by AdUtils, so the fields JS receives depend on that
            // helper.
            String jsonString = AdUtils.getIronSourceErrorJsonString(ironSourceError);
            logger.i(DEBUG_TAG, "AdManager | onRewardedVideoAdShowFailed " + jsonString);
            jsInterface.callJSMethod("adManager.onRewardedVideoAdShowFailed", jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRewardedVideoAdClicked(Placement placement) {
        try {
            // Uses the same placement serialisation as the reward event, so JS can parse both
            // payloads the same way.
            String jsonString = AdUtils.getPlacementJsonString(placement);
            logger.i(DEBUG_TAG, "AdManager | onRewardedVideoAdClicked " + jsonString);
            jsInterface.callJSMethod("adManager.onRewardedVideoAdClicked", jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
