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
    public @interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
        int CLOSED = 3;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private int state = ConnectionState.DISCONNECTED;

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
        return state == ConnectionState.CONNECTED;
    }

    public synchronized void startConnection(BillingClientStateListener listener) {
        state = ConnectionState.CONNECTING;
        handler.post(() -> {
            synchronized (this) {
                if (state != ConnectionState.CONNECTING) {
                    return;
                }
                state = ConnectionState.CONNECTED;
            }
            listener.onBillingSetupFinished(BillingResult.of(BillingResponseCode.OK, ""));
        });
    }

    public synchronized void endConnection() {
        state = ConnectionState.CLOSED;
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                BillingResult.of(BillingResponseCode.USER_CANCELED, "The purchase was not paid"), null));
        // OK is returned even when not connected, where the library answers SERVICE_DISCONNECTED.
        return BillingResult.of(BillingResponseCode.OK, "");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<UnfetchedProduct> unfetched = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            unfetched.add(new UnfetchedProduct(product.productId, UnfetchedProduct.PRODUCT_NOT_FOUND));
        }
        handler.post(() -> listener.onProductDetailsResponse(BillingResult.of(BillingResponseCode.OK, ""),
                new QueryProductDetailsResult(Collections.emptyList(), unfetched)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        handler.post(() -> listener.onQueryPurchasesResponse(BillingResult.of(BillingResponseCode.OK, ""), new ArrayList<>()));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        handler.post(() -> listener.onConsumeResponse(
                BillingResult.of(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"), params.purchaseToken));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * The argument is ignored; nothing in this stub models pending purchases.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Unlike the library, which throws when no listener was set or pending purchases were not
         * enabled, this stub builds with a null listener.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
