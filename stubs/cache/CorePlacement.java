// Stand-in for the Tapjoy offerwall SDK placement internals (names as the app calls them).
package cache;

/**
 * A placement's state: n is whether its content is ready to show.
 */
public final class CorePlacement {
    public final String name;
    public boolean n;

    public CorePlacement(String name) {
        this.name = name;
    }
}
