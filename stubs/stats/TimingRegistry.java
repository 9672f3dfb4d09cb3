// Stand-in for the Helpshift SDK.
package stats;

import java.util.HashMap;
import java.util.Map;

/**
 * When each support API was last called.
 */
public final class TimingRegistry {
    public static final Map<String, Long> timings = new HashMap<>();

    private TimingRegistry() {
    }
}
