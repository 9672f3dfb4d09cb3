/*
 * Sets up IronSource rewarded video and pushes ad consent to IronSource and, when an offerwall is
 * attached, to the Tapjoy regulations singleton. Consent arrives either from the purpose-set
 * change callback or by reading the current purposes from the app context. Both paths reduce to
 * whether "select_personalized_ads" is enabled. initIronSrc sets the order: listeners, user
 * details, SDK init, consent, then an availability report to the bridge. The public fields bridge,
 * appKey and offerwall are assigned from outside and must be set before the calls that read them.
 */
package app.ads;

import android.text.TextUtils;

import app.cache.RegulationsManager;

import com.welmevel.sup.android.AppLogger;
import com.welmevel.sup.android.MainActivity;
import com.welmevel.sup.android.SupListener;
import com.welmevel.sup.android.WebViewBridge;
import com.ironsource.mediationsdk.IronSource;
import com.tapjoy.TJPlacement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class AdManager implements SupListener {

    public final MainActivity activity;

    /**
     * Filled lazily from the app context by getLogger, so read it through getLogger.
     */
    public AppLogger logger;
    /**
     * The listeners built in setupRewardedVideoListeners capture this value, so a later
     * reassignment does not reach them.
     */
    public WebViewBridge bridge;
    public String appKey;
    public OfferwallManager offerwall;

    public AdManager(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSetsChanged(final Set<String> oldSet, final Set<String> newSet) {
        getLogger().d("f4.a", "onConsentUpdate | enabledPurposeIds: " + newSet);
        // The old set is ignored, and only the new purposes decide consent.
        handleConsentState(newSet);
    }

    /**
     * Setup user details for IronSource
     *
     * @param userID passed to IronSource when not empty
     */
    public void setupUserDetails(final String userID) {
        getLogger().d("f4.a", "setupUserDetails | userID: " + userID);

        // Pangle COPPA flag is always sent as "0"
        IronSource.setMetaData("Pangle_COPPA", "0");

        if (!TextUtils.isEmpty(userID))
            IronSource.setUserId(userID);
    }

    public void checkAndUpdateConsent() {
        getLogger().d("f4.a", "checkAndUpdateConsent");
        final Set<String> enabledPurposeIds = activity.appContext.didomiModule.enabledPurposes();
        // A null purpose set skips the update and leaves the previous consent in place.
        if (enabledPurposeIds != null) handleConsentState(enabledPurposeIds);
    }

    public AppLogger getLogger() {
        if (logger == null)
            logger = activity.appContext.logger;

        return logger;
    }

    /**
     * Delegate the consent status to the ad manager
     */
    public void handleConsentState(final Set<String> enabledPurposeIds) {
        getLogger().d("f4.a", "handleConsentState | enabledPurposeIds: " + enabledPurposeIds);

        // Example: {"select_personalized_ads"} gives true and an empty set gives false. The set
        // must not be null, since contains is called on it.
        final boolean isPersonalizedAdsConsentEnabled = enabledPurposeIds.contains("select_personalized_ads");
        getLogger().d("f4.a", "handleConsentState | isPersonalizedAdsConsentEnabled: " + isPersonalizedAdsConsentEnabled);
        setPersonalizedAdsConsent(isPersonalizedAdsConsentEnabled);
    }

    public boolean hasAppKey() {
        return !TextUtils.isEmpty(appKey);
    }

    /**
     * Init the IronSource SDK for rewarded video
     */
    public void initIronSrc(String userID) {
        getLogger().i("f4.a", "initIronSrc: " + userID);

        // Without an app key nothing is registered or initialized, and no availability event is
        // sent.
        if (!hasAppKey()) return;

        final ArrayList<String> adUnits = new ArrayList<>();
        final IronSource.AD_UNIT[] adUnitsArray = new IronSource.AD_UNIT[1];
        adUnitsArray[0] = IronSource.AD_UNIT.REWARDED_VIDEO;
        // The string list only serves the membership check in setupRewardedVideoListeners. The
        // array is what IronSource.init receives.
        adUnits.add(adUnitsArray[0].toString());

        setupRewardedVideoListeners(adUnits);
        setupUserDetails(userID);
        IronSource.init(activity, appKey, adUnitsArray);

        // Ensure that the consent status is applied as soon as IronSource initializes.
        checkAndUpdateConsent();

        notifyRewardedVideoAvailability();
    }

    public void setupRewardedVideoListeners(final List<String> adUnits) {
        final MainActivity currentActivity = activity;

        IronSource.shouldTrackNetworkState(currentActivity, true);

        // Each call creates new listener instances that hold the current bridge, analytics and
        // logger.
        if (adUnits.contains(IronSource.AD_UNIT.REWARDED_VIDEO.toString())) {
            IronSource.setLevelPlayRewardedVideoListener(new RewardedVideoListener(currentActivity, bridge, getLogger()));
            IronSource.addImpressionDataListener(new AdImpressionListener(bridge, currentActivity.appContext.analytics, getLogger()));
        }
    }

    public void isOfferwallAvailable() {
        // Availability stays false when there is no offerwall or no placement yet. The
        // missing-offerwall case is also recorded as an exception.
        boolean offerwallAvailability = false;
        if (offerwall != null) {
            final TJPlacement tjPlacement = offerwall.placement;
            if (tjPlacement == null) {
                offerwall.logger.d("f4.e", "isOfferwallAvailable: TapJoy placement is null");
            } else {
                offerwallAvailability = tjPlacement.a.n;
                offerwall.logger.d("f4.e", "TapJoy is offerwall available: " + offerwallAvailability);
            }
        } else {
            activity.recordException(new UnsupportedOperationException("Tapjoy is not initialized"));
        }

        getLogger().i("f4.a", "onOfferwallAvailable: " + offerwallAvailability);
        final String available = Boolean.toString(offerwallAvailability);
        // The result reaches the caller only through this bridge event, as "true" or "false".
        bridge.callNativeAppInterface("onOfferwallAvailable", available, null);
    }

    /**
     * Notify the UI about rewarded video availability status
     */
    public void notifyRewardedVideoAvailability() {
        final boolean available = IronSource.isRewardedVideoAvailable();
        getLogger().i("f4.a", "adManager.onRewardedVideoAvailabilityChanged: " + available);
        final String availableStr = Boolean.toString(available);
        bridge.callNativeAppInterface("adManager.onRewardedVideoAvailabilityChanged", availableStr, null);
    }

    /**
     * Updates the user consent status with IronSource and, once the offerwall exists, with Tapjoy
     *
     * @param personalizedAdsConsent true when personalized ads are allowed
     */
    public void setPersonalizedAdsConsent(final boolean personalizedAdsConsent) {
        getLogger().i("f4.a", "setPersonalizedAdsConsent | personalizedAdsConsent: " + personalizedAdsConsent);
        // Any exception from either SDK is recorded on the activity and not rethrown, so consent
        // failures never reach callers.
        try {
            IronSource.setConsent(personalizedAdsConsent);
            if (offerwall != null) {
                // Tapjoy consent is touched only once an offerwall exists. Before that, only
                // IronSource is updated.
                final RegulationsManager regulations = RegulationsManager.getInstance();
                // Consent true sets status 2, and false sets 1.
                if (personalizedAdsConsent) {
                    regulations.setConsentStatus(2);
                } else {
                    regulations.setConsentStatus(1);
                }
            }
        } catch (Exception e) {
            activity.recordException(e);
        }
    }
}
