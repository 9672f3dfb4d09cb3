package com.ironsource.adapters.applovin;

import billing.BillingServiceBase;

import com.welmevel.sup.android.WebViewBridge;

import timing.HandlerTimer;

/**
 * kind 14 starts purchase polling on the billing service, kind 15 tells the page that a checkout
 * was cancelled, kind 21 is one tick of a HandlerTimer: it runs the timer's task and, while the
 * timer runs, posts itself again after the interval.
 */
public final class a_2 implements Runnable {
    public final Object target;
    public final int kind;

    public a_2(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 14:
                ((BillingServiceBase) this.target).startPurchasePolling();
                return;
            case 15:
                ((WebViewBridge) this.target).callNativeAppInterface("onPaymentRequestCancelled", null, null);
                return;
            default:
                HandlerTimer timer = (HandlerTimer) this.target;
                timer.task.run();
                if (timer.running) {
                    timer.handler.postDelayed(this, timer.interval);
                }
        }
    }
}
