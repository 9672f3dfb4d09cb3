/*
 * Receives Didomi SDK events and reacts only to consent changes; notice and preference events are
 * just logged. On a consent change it reads the current user status and logs the enabled vendor
 * ids, purpose ids, additional consent string and whether consent is required. It then hands off
 * to ConsentManager.notifyConsentWaiters, which does nothing unless the manager's isReady flag is
 * set. A DidomiNotReadyException from any of these reads is recorded through the manager's
 * activity instead of being propagated.
 */
package com.welmevel.sup.android;

import android.util.Log;

import io.didomi.sdk.Didomi;
import io.didomi.sdk.events.ConsentChangedEvent;
import io.didomi.sdk.events.EventListener;
import io.didomi.sdk.events.HidePreferencesEvent;
import io.didomi.sdk.events.ShowNoticeEvent;
import io.didomi.sdk.events.ShowPreferencesEvent;
import io.didomi.sdk.exceptions.DidomiNotReadyException;
import io.didomi.sdk.models.UserStatus;

import java.util.Set;

/**
 * Logs Didomi SDK events and, when consent changes, lets the
 * {@link ConsentManager} notify its waiters.
 */
public final class ConsentEventListener extends EventListener {

    /**
     * Shared with the rest of the app: its waiters are notified from here, and its activity
     * records SDK errors.
     */
    public final ConsentManager consentManager;

    public ConsentEventListener(ConsentManager consentManager) {
        this.consentManager = consentManager;
    }

    @Override
    public final void consentChanged(ConsentChangedEvent event) {
        Log.d("com.welmevel.sup.android.n", "Didomi | addEventListener | consentChanged: " + event);
        // If any status read throws, the remaining lines are skipped, so waiters are not notified
        // for this event.
        try {
            UserStatus status = Didomi.getInstance().getUserStatus();
            Set<String> enabledVendors = status.getVendors().getConsent().getEnabled();
            Log.d("com.welmevel.sup.android.n", "Didomi | addEventListener | consentChanged | enabledVendorConsentIds: " + enabledVendors);
            Set<String> purposes = status.getPurposes().getConsent().getEnabled();
            Log.d("com.welmevel.sup.android.n", "Didomi | addEventListener | consentChanged | purpose: " + purposes);
            String additionalConsent = status.getAdditionalConsent();
            Log.d("com.welmevel.sup.android.n", "Didomi | addEventListener | consentChanged | getAdditionalConsent: " + additionalConsent);
            boolean consentRequired = Didomi.getInstance().isConsentRequired();
            Log.d("com.welmevel.sup.android.n", "Didomi | addEventListener | consentChanged | isConsentRequired: " + consentRequired);
            // Reached only after every read above succeeded; the manager repeats the vendor and
            // purpose lookups itself instead of reusing the sets logged here.
            consentManager.notifyConsentWaiters();
        } catch (DidomiNotReadyException e) {
            // The exception is recorded rather than rethrown, so the SDK callback returns
            // normally.
            consentManager.activity.recordException(e);
        }
    }

    /**
     * Only this event and the two below are logged; none of them changes any state.
     */
    @Override
    public final void hidePreferences(HidePreferencesEvent event) {
        Log.d("com.welmevel.sup.android.n", "Didomi | addEventListener | hidePreferences: " + event);
    }

    @Override
    public final void showNotice(ShowNoticeEvent event) {
        Log.d("com.welmevel.sup.android.n", "Didomi | addEventListener | showNotice: " + event);
    }

    @Override
    public final void showPreferences(ShowPreferencesEvent event) {
        Log.d("com.welmevel.sup.android.n", "Didomi | addEventListener | showPreferences: " + event);
    }
}
