/*
 * Connects the rewarded-video ad SDK to the app's JavaScript layer. initialize reads the app key
 * and the JS bridge from the activity's app context, and the two-argument initIronSrc can replace
 * that key. A non-empty key, checked by hasAdSupport, gates lifecycle forwarding and SDK setup.
 * Query methods ask the SDK about each named placement, turn the results into JSON through AdUtils
 * and push them to fixed "adManager.*" JS callbacks. JSON failures are recorded on the activity
 * instead of being sent to JS.
 */
package com.welmevel.sup.android.ads;

import android.text.TextUtils;

import com.welmevel.sup.android.SupAdManager;
import com.welmevel.sup.android.SupJavascriptInterface;
import com.welmevel.sup.android.SupMainActivity;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.model.Placement;

import java.util.ArrayList;

import org.json.JSONException;

public class AdManager implements SupAdManager {
    private static final String DEBUG_TAG = AdManager.class.getName();

    private final SupMainActivity activity;
    /**
     * Loaded in initialize and replaced by the two-argument initIronSrc; null or empty means the
     * app has no ad support.
     */
    private String appKey;
    /**
     * Set only in initialize, and the availability and placement methods dereference it, so
     * initialize must run before any of them.
     */
    private SupJavascriptInterface jsInterface;

    public AdManager(SupMainActivity activity) {
        this.activity = activity;
    }

    public void initialize() {
        appKey = activity.appContext.getResourceProvider().getIronSrcAppKey();
        jsInterface = activity.appContext.getJsInterface();
    }

    /**
     * Lifecycle calls reach the SDK only when a key is present, so an app without a key never
     * touches it.
     */
    public void onResume() {
        if (this.hasAdSupport()) {
            IronSource.onResume(activity);
        }
    }

    public void onPause() {
        if (this.hasAdSupport()) {
            IronSource.onPause(activity);
        }
    }

    @Override
    public boolean hasAdSupport() {
        // TextUtils.isEmpty is true for both null and "", so either value disables every gated
        // path.
        return !TextUtils.isEmpty(appKey);
    }

    public void onClientReady() {
        // Integration validation runs only on debuggable builds.
        if (activity.appContext.getUtils().isDebuggable(activity.getBaseContext())) {
            IntegrationHelper.validateIntegration(activity);
        }
    }

    private void setupUserDetails(String userID) {
        activity.appContext.getLogger().d(DEBUG_TAG, "setupUserDetails | userID: " + userID);
        // A null or empty id is still logged but never passed to the SDK.
        if (!TextUtils.isEmpty(userID)) {
            IronSource.setUserId(userID);
        }
    }

    /**
     * Runs before IronSource.init in initIronSrc, so the listeners are registered when the SDK
     * starts. Each listener takes the JS bridge straight from appContext, not from the jsInterface
     * field.
     */
    private void initListeners() {
        IronSource.shouldTrackNetworkState(activity, true);
        IronSource.setRewardedVideoListener(new SupRewardedVideoListener(activity.appContext.getJsInterface(), activity.appContext.getLogger()));
        IronSource.addImpressionDataListener(new SupImpressionDataListener(activity.appContext.getJsInterface(), activity.appContext.getLogger()));
    }

    @Override
    public void initIronSrc(String userID) {
        activity.appContext.getLogger().i(DEBUG_TAG, "initIronSrc: " + userID);

        // Without a key nothing is registered or initialised and JS receives no availability
        // callback.
        if (this.hasAdSupport()) {
            initListeners();
            setupUserDetails(userID);

            IronSource.init(activity, appKey, IronSource.AD_UNIT.REWARDED_VIDEO);
            // Pushes the current availability to JS right after init instead of waiting for a
            // change event.
            isRewardedVideoAvailable();
        }
    }

    @Override
    public void initIronSrc(String userID, String appKey) {
        activity.appContext.getLogger().i(DEBUG_TAG, "initIronSrc | userID: " + userID + " appKey: " + appKey);
        // The new key is stored before delegating, so passing an empty key here turns the
        // following call into logging only.
        this.appKey = appKey;
        initIronSrc(userID);
    }

    @Override
    public void isRewardedVideoAvailable() {
        boolean isRewardedVideoAvailable = IronSource.isRewardedVideoAvailable();
        activity.appContext.getLogger().i(DEBUG_TAG, "adManager.onRewardedVideoAvailabilityChanged: " + isRewardedVideoAvailable);
        // Uses the same JS callback name as the listener's availability event, so JS handles a
        // direct query and an SDK push the same way.
        jsInterface.callJSMethod("adManager.onRewardedVideoAvailabilityChanged", Boolean.toString(isRewardedVideoAvailable));
    }

    @Override
    public void showRewardedVideo(String placementName) {
        activity.appContext.getLogger().i(DEBUG_TAG, "showRewardedVideo | placement Name: " + placementName);
        IronSource.showRewardedVideo(placementName);
    }

    @Override
    public void setPersonalizedAdsConsent(boolean personalizedAdsConsent) {
        activity.appContext.getLogger().i(DEBUG_TAG, "setPersonalizedAdsConsent | personalizedAdsConsent: " + personalizedAdsConsent);
        IronSource.setConsent(personalizedAdsConsent);
    }

    @Override
    public void getRewardedVideoPlacementInfo(String[] placementNames) {
        // Keeps one entry per requested name, in request order. An empty array produces an empty
        // list that is still serialised and sent.
        ArrayList<Placement> placements = new ArrayList<>();
        for (String placementName : placementNames) {
            Placement rewardedVideoPlacementInfo = IronSource.getRewardedVideoPlacementInfo(placementName);
            placements.add(rewardedVideoPlacementInfo);
        }

        try {
            String placementsJsonString = AdUtils.getPlacementsJsonString(placements);
            activity.appContext.getLogger().i(DEBUG_TAG, "getRewardedVideoPlacementInfo: " + placementsJsonString);
            jsInterface.callJSMethod("adManager.onRewardedVideoPlacementInfoReceived", placementsJsonString);
        } catch (JSONException e) {
            // On a JSON failure JS gets no callback, and the exception is only recorded.
            activity.recordException(e);
        }
    }

    @Override
    public void areRewardedVideoPlacementsCapped(String[] placementNames) {
        ArrayList<PlacementCapInfo> capInfos = new ArrayList<>();
        for (String placementName : placementNames) {
            boolean isCapped = IronSource.isRewardedVideoPlacementCapped(placementName);
            // Pairs each name with its capped flag; for example ["a","b"] with only "b" capped
            // gives two entries, (a,false) and (b,true).
            PlacementCapInfo placementCapInfo = new PlacementCapInfo(placementName, isCapped);
            capInfos.add(placementCapInfo);
        }

        try {
            String capInfoJsonString = AdUtils.getCapInfoJsonString(capInfos);
            activity.appContext.getLogger().d(DEBUG_TAG, "isRewardedVideoPlacementsCapped: " + capInfoJsonString);
            jsInterface.callJSMethod("adManager.onRewardedVideoPlacementCappedInfoReceived", capInfoJsonString);
        } catch (JSONException e) {
            activity.recordException(e);
        }
    }
}
