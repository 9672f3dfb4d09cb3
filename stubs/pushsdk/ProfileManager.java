// Stand-in for the CleverTap SDK.
package pushsdk;

import java.util.HashMap;
import java.util.Map;

/**
 * The user profile: each push adds to it or replaces values.
 */
public final class ProfileManager {
    public final Map<String, Object> profile = new HashMap<>();

    public synchronized void pushProfile(Map<String, Object> values) {
        profile.putAll(values);
    }
}
