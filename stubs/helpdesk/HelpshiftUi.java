// Stand-in for the Helpshift SDK.
package helpdesk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens the support screens, handing them their configuration.
 */
public final class HelpshiftUi {
    public static final String ACTION_FAQ = "com.helpshift.SHOW_FAQ";
    public static final String ACTION_CHAT = "com.helpshift.SHOW_CHAT";

    private HelpshiftUi() {
    }

    public static void showFaq(Activity activity, Map<String, Object> config, boolean fromNotification) {
        activity.startActivity(new Intent(ACTION_FAQ).putExtra("config", (Serializable) new HashMap<>(config)));
    }

    public static void showChat(Activity activity, Map<String, Object> config, boolean fromNotification) {
        activity.startActivity(new Intent(ACTION_CHAT).putExtra("config", (Serializable) new HashMap<>(config)));
    }

    public static void log(Object throwable, String tag, String message) {
        Log.d(tag, message);
    }
}
