// Stand-in for the CleverTap SDK.
package pushsdk;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the extras of Intents that may come from a CleverTap push.
 */
public final class PushHandler {
    public final List<Bundle> handled = new ArrayList<>();

    public synchronized void handleExtras(Bundle extras) {
        handled.add(extras);
    }
}
