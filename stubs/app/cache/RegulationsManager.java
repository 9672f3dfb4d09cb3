// Stand-in for the Tapjoy offerwall SDK privacy policy (name as the app calls it).
package app.cache;

/**
 * The user's privacy consent for the offerwall: 1 refused, 2 given.
 */
public final class RegulationsManager {
    private static final RegulationsManager INSTANCE = new RegulationsManager();

    public int consentStatus;

    public static RegulationsManager getInstance() {
        return INSTANCE;
    }

    public void setConsentStatus(int status) {
        this.consentStatus = status;
    }
}
