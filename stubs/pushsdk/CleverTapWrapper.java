// Stand-in for the CleverTap SDK.
package pushsdk;

import android.content.Context;

/**
 * The CleverTap instance of the app; api holds its parts.
 */
public final class CleverTapWrapper {
    private static CleverTapWrapper instance;

    /**
     * The integration that renders custom templates.
     */
    public static Object integrationBridge;

    public final CoreState api = new CoreState();

    public static synchronized CleverTapWrapper getInstance(Context context) {
        if (instance == null) {
            instance = new CleverTapWrapper();
        }
        return instance;
    }
}
