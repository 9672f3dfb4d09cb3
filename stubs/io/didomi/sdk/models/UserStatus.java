// Stand-in for the Didomi consent SDK.
package io.didomi.sdk.models;

import java.util.Set;

/**
 * The consent the user gave: purposes and vendors.
 */
public final class UserStatus {
    private final Ids purposes;
    private final Ids vendors;

    public UserStatus(Set<String> enabledPurposes, Set<String> enabledVendors) {
        this.purposes = new Ids(enabledPurposes);
        this.vendors = new Ids(enabledVendors);
    }

    public Ids getPurposes() {
        return purposes;
    }

    public Ids getVendors() {
        return vendors;
    }

    /**
     * The Google additional consent string; the stand-in has no additional vendors.
     */
    public String getAdditionalConsent() {
        return "";
    }

    public static final class Ids {
        private final Consent consent;

        Ids(Set<String> enabled) {
            this.consent = new Consent(enabled);
        }

        public Consent getConsent() {
            return consent;
        }
    }

    public static final class Consent {
        private final Set<String> enabled;

        Consent(Set<String> enabled) {
            this.enabled = enabled;
        }

        public Set<String> getEnabled() {
            return enabled;
        }
    }
}
