package com.facebook.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import app.storage2.SessionModule;

import com.applovin.impl.NotificationDataRunnable;
import com.welmevel.sup.android.GameModule;

/**
 * kind 1 hands the data of a push received while the app runs to the page (owner SessionModule).
 * kind 4 follows the network for the game (owner GameModule): when it comes back while the offline
 * page shows, the page is hidden and the game reloaded. kind 5 is the Facebook access-token
 * receiver, which only has to be registered.
 */
public final class d_2 extends BroadcastReceiver {
    public final Object owner;
    public final int kind;

    public d_2(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 1: {
                GameModule game = ((SessionModule) this.owner).game;
                game.executor.submit(new NotificationDataRunnable(game, false, SessionModule.parsePushData(intent), 3));
                return;
            }
            case 4: {
                GameModule game = (GameModule) this.owner;
                boolean hasConnection = game.isNetworkAvailable();
                if (game.webView != null) {
                    game.webView.setNetworkAvailable(hasConnection);
                }
                // A reload happens only on a change from offline to online while the offline page
                // is showing. Repeated online broadcasts do nothing.
                if (hasConnection && !game.connected && game.offlineWebView != null
                        && game.offlineWebView.getVisibility() == View.VISIBLE) {
                    Log.d("com.welmevel.sup.android.j0", "network connection is restored");
                    game.offlineWebView.setVisibility(View.INVISIBLE);
                    game.loadGameUrl();
                }
                game.connected = hasConnection;
                return;
            }
            default:
        }
    }
}
