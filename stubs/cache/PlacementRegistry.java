// Stand-in for the Tapjoy offerwall SDK placement internals (names as the app calls them).
package cache;

import java.util.HashMap;
import java.util.Map;

/**
 * One placement state per name.
 */
public final class PlacementRegistry {
    public static final Object lock = new Object();

    private static final Map<String, CorePlacement> PLACEMENTS = new HashMap<>();

    private PlacementRegistry() {
    }

    public static CorePlacement getCorePlacement(String name, boolean limited) {
        synchronized (lock) {
            return PLACEMENTS.computeIfAbsent(name, CorePlacement::new);
        }
    }
}
