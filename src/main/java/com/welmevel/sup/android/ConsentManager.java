/*
 * Holds the list of consent waiters and a readiness flag. notifyConsentWaiters reads the enabled
 * vendor and purpose id sets from Didomi and passes both to each SetChangeListener in the list. It
 * does this only once isReady is true and only if both reads succeed. When the SDK is not ready,
 * the error is recorded on the activity and the read returns null.
 */
package com.welmevel.sup.android;

import android.util.Log;

import app.callback.MultiCallbackHandler;

import io.didomi.sdk.Didomi;
import io.didomi.sdk.exceptions.DidomiNotReadyException;

import java.util.List;
import java.util.Set;

/**
 * Reads the user's enabled Didomi vendors and purposes and passes them to the
 * registered consent waiters once {@link #isReady} is set.
 */
public final class ConsentManager {

    public static final int zeroFlag = 0;
    public final MainActivity activity;
    /**
     * Starts false, so any notification before it is set is logged and dropped.
     */
    public boolean isReady = false;
    public final AppLogger logger;
    /**
     * This is a raw list; every element must be a SetChangeListener or the loop in
     * notifyConsentWaiters throws ClassCastException.
     */
    public final List consentWaiters;
    public final MultiCallbackHandler appConfig;

    public ConsentManager(MainActivity activity, AppLogger logger, MultiCallbackHandler appConfig, List consentWaiters) {
        this.activity = activity;
        this.logger = logger;
        this.appConfig = appConfig;
        this.consentWaiters = consentWaiters;
    }

    public final Set<String> enabledPurposes() {

        try {
            return Didomi.getInstance().getUserStatus().getPurposes().getConsent().getEnabled();
        } catch (DidomiNotReadyException e) {
            activity.recordException(e);
            // A null result means the SDK was not ready; callers must check for it.
            return null;
        }
    }

    public final Set<String> enabledVendors() {

        try {
            return Didomi.getInstance().getUserStatus().getVendors().getConsent().getEnabled();
        } catch (DidomiNotReadyException e) {
            this.activity.recordException(e);
            return null;
        }
    }

    public final void notifyConsentWaiters() {

        if (isReady == false) {
            Log.d("com.welmevel.sup.android.n", "Didomi | notifyConsentUpdateWaiters | isReady: " + isReady);
            return;
        }

        Set<String> vendors = enabledVendors();
        Set<String> purposes = enabledPurposes();

        // If either set is null, no waiter is called, so waiters never receive only one of the two
        // sets.
        if (vendors != null && purposes != null) {
            for (SetChangeListener waiter : (List<SetChangeListener>) this.consentWaiters) {
                waiter.onSetsChanged(vendors, purposes);
            }
        }
    }
}
