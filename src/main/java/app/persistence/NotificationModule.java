package app.persistence;

import app.callback.MultiCallbackHandler;

import com.welmevel.sup.android.AppLogger;
import com.welmevel.sup.android.GameModule;
import com.welmevel.sup.android.MainActivity;

/**
 * Keeps the parts that notifications are shown with: the activity, its configuration and the game.
 */
public final class NotificationModule {
    public final MainActivity activity;
    public final AppLogger logger;
    public final MultiCallbackHandler appConfig;
    public final GameModule game;

    public NotificationModule(MainActivity activity, AppLogger logger, MultiCallbackHandler appConfig, GameModule game) {
        this.activity = activity;
        this.logger = logger;
        this.appConfig = appConfig;
        this.game = game;
    }
}
