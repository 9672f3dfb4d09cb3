// Stand-in for Google Play Billing.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Play Store's billing service as the stand-in sees it: it connects, sells no products, and
 * owns no purchases for the user. A purchase flow therefore ends unpaid. Every answer comes on
 * the main looper.
 */
public final class BillingClient {
    public static final int DISCONNECTED = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;
    public static final int CLOSED = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private int state = DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public synchronized int getConnectionState() {
        return state;
    }

    public synchronized boolean isReady() {
        return state == CONNECTED;
    }

    public synchronized void startConnection(BillingClientStateListener listener) {
        state = CONNECTING;
        handler.post(() -> {
            synchronized (this) {
                if (state != CONNECTING) {
                    return;
                }
                state = CONNECTED;
            }
            listener.onBillingSetupFinished(BillingResult.of(BillingResult.OK, ""));
        });
    }

    public synchronized void endConnection() {
        state = CLOSED;
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                BillingResult.of(BillingResult.USER_CANCELED, "The purchase was not paid"), null));
        return BillingResult.of(BillingResult.OK, "");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<UnfetchedProduct> unfetched = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            unfetched.add(new UnfetchedProduct(product.productId, UnfetchedProduct.PRODUCT_NOT_FOUND));
        }
        handler.post(() -> listener.onProductDetailsResponse(BillingResult.of(BillingResult.OK, ""),
                new QueryProductDetailsResult(Collections.emptyList(), unfetched)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        handler.post(() -> listener.onQueryPurchasesResponse(BillingResult.of(BillingResult.OK, ""), new ArrayList<>()));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        handler.post(() -> listener.onConsumeResponse(
                BillingResult.of(BillingResult.ITEM_NOT_OWNED, "Item not owned"), params.purchaseToken));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
