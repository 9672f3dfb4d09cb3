// Stand-in for the Tapjoy offerwall SDK connection internals (names as the app calls them).
package connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tapjoy.TJConnectListener;

import java.util.Hashtable;

/**
 * Connects the SDK with its key; an empty key fails. The listener is told on the main looper.
 */
public final class Connector {
    private final ConnectCore core;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public Hashtable<String, Object> flags;

    Connector(ConnectCore core) {
        this.core = core;
    }

    public void connect(Context context, String sdkKey, Hashtable<String, Object> connectFlags, TJConnectListener listener) {
        core.state = 1;
        flags = connectFlags;
        handler.post(() -> {
            if (sdkKey == null || sdkKey.isEmpty()) {
                core.state = 0;
                listener.onConnectFailure(-1, "SDK key is empty");
            } else {
                core.state = ConnectCore.CONNECTED;
                listener.onConnectSuccess();
            }
        });
    }
}
