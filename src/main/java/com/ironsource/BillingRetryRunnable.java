package com.ironsource;

import app.cache.CacheCallback;

import billing.BillingServiceBase;

import java.util.List;

/**
 * A billing call repeated once its retry comes due: kind 28 starts the checkout of product first
 * with payload second, kind 29 queries the offers for the product ids first into callback second.
 */
public final class BillingRetryRunnable implements Runnable {
    public final BillingServiceBase service;
    public final Object first;
    public final Object second;
    public final int kind;

    public BillingRetryRunnable(BillingServiceBase service, Object first, Object second, int kind) {
        this.service = service;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 28:
                this.service.startCheckout((String) this.first, (String) this.second);
                return;
            default:
                this.service.queryNativeOffers((List) this.first, (CacheCallback) this.second);
        }
    }
}
