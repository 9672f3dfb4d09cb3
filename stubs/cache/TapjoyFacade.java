// Stand-in for the Tapjoy offerwall SDK Tapjoy class (name as the app calls it).
package cache;

/**
 * The SDK's entry class; the app locks on it around connecting.
 */
public final class TapjoyFacade {
    private TapjoyFacade() {
    }
}
