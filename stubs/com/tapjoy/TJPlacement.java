// Stand-in for the Tapjoy offerwall SDK.
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;

import cache.CorePlacement;

import connect.ConnectCore;

/**
 * An offerwall placement: a() requests its content, b() shows it. Content arrives when the SDK is
 * connected; showing it opens the offerwall, which the user then closes. Listener calls come on
 * the main looper.
 */
public final class TJPlacement {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public final CorePlacement a;
    public final TJPlacementListener listener;

    public TJPlacement(CorePlacement corePlacement, TJPlacementListener listener) {
        this.a = corePlacement;
        this.listener = listener;
    }

    public void a() {
        handler.post(() -> {
            if (ConnectCore.instance.state != ConnectCore.CONNECTED) {
                listener.onRequestFailure(this, new app.cache.OfferwallError(-1, "SDK not connected"));
                return;
            }
            listener.onRequestSuccess(this);
            a.n = true;
            listener.onContentReady(this);
        });
    }

    public void b() {
        handler.post(() -> {
            if (!a.n) {
                return;
            }
            a.n = false;
            listener.onContentShow(this);
            listener.onContentDismiss(this);
        });
    }
}
