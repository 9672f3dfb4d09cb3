package app.storage2;

import android.content.Intent;
import android.os.Bundle;

import app.callback.MultiCallbackHandler;

import com.welmevel.sup.android.Analytics;
import com.welmevel.sup.android.GameModule;
import com.welmevel.sup.android.MainActivity;
import com.welmevel.sup.android.WebViewBridge;

import java.util.HashMap;

/**
 * Push notifications for the game: recognises a push Intent and reads its data, keeps the data
 * of a push opened before the page was ready (pendingParams, delivered in onClientReady), and
 * owns the receiver of pushes that arrive while the app runs ("MyOnMessageReceivedIntent").
 */
public final class SessionModule {
    /**
     * Present in the extras of every Intent that Firebase Messaging opens for a push.
     */
    public static final String PUSH_ID_FIELD = "google.message_id";

    public final MainActivity activity;
    public final MultiCallbackHandler appConfig;
    public final GameModule game;
    public final WebViewBridge jsBridge;
    public final Analytics analytics;
    public final com.facebook.internal.d_2 messageReceiver;
    public HashMap<String, String> pendingParams = null;

    public SessionModule(MainActivity activity, MultiCallbackHandler appConfig, GameModule game, WebViewBridge jsBridge, Analytics analytics) {
        this.activity = activity;
        this.appConfig = appConfig;
        this.game = game;
        this.jsBridge = jsBridge;
        this.analytics = analytics;
        this.messageReceiver = new com.facebook.internal.d_2(this, 1);
    }

    public boolean isPushIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        return extras != null && extras.containsKey(PUSH_ID_FIELD);
    }

    /**
     * Every extra as a string; an Intent without extras gives an empty map.
     */
    public static HashMap<String, String> parsePushData(Intent intent) {
        HashMap<String, String> data = new HashMap<>();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                data.put(key, String.valueOf(extras.get(key)));
            }
        }
        return data;
    }
}
