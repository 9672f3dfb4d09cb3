package com.applovin.impl;

import com.welmevel.sup.android.GameModule;

import java.util.Map;

/**
 * Hands the data of a push to the page (kind 3): onNotificationClicked when the user opened it,
 * onNotificationReceived when it arrived while the app ran.
 */
public final class NotificationDataRunnable implements Runnable {
    public final GameModule game;
    public final boolean clicked;
    public final Map params;
    public final int kind;

    public NotificationDataRunnable(GameModule game, boolean clicked, Map params, int kind) {
        this.game = game;
        this.clicked = clicked;
        this.params = params;
        this.kind = kind;
    }

    @Override
    public void run() {
        game.bridge.callNativeAppInterface(
                clicked ? "onNotificationClicked" : "onNotificationReceived",
                game.stringUtils.serializeData(params),
                null);
    }
}
