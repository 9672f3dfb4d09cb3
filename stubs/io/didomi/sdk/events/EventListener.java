// Stand-in for the Didomi consent SDK.
package io.didomi.sdk.events;

/**
 * Receives the SDK's events; each method does nothing unless overridden.
 */
public class EventListener {
    public void consentChanged(ConsentChangedEvent event) {
    }

    public void hidePreferences(HidePreferencesEvent event) {
    }

    public void showNotice(ShowNoticeEvent event) {
    }

    public void showPreferences(ShowPreferencesEvent event) {
    }
}
