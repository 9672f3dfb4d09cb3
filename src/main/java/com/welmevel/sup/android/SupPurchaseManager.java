/*
 * Drives in-app purchases by forwarding requests and lifecycle events to BillingService and
 * passing results back through the activity, analytics and the JavaScript interface.
 * getNativeOffers asks the billing service for offers and retries on the main thread every ten
 * seconds while the service declines. The offers delivered to onNativeOffersReady are kept, and
 * they later supply the price and currency used for purchase analytics and checkout data. onStop
 * and onDestroy clear any pending retry.
 */
package com.welmevel.sup.android;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.welmevel.sup.android.billing.BillingService;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SupPurchaseManager implements NativeOffersWaiter {
    private static final String DEBUG_TAG = SupPurchaseManager.class.getName();
    private final SupMainActivity activity;
    private final BillingService billingService;
    private final SupAnalytics supAnalytics;
    private final SupJavascriptInterface jsInterface;

    /**
     * Holds the last offer list received. It stays null until the first delivery, and until then
     * purchases carry no price.
     */
    private List<JSONObject> productList = null;
    /**
     * Runs the offer retries on the main thread.
     */
    private final Handler delayedBillingResponseHandler = new Handler(Looper.getMainLooper());

    SupPurchaseManager(SupMainActivity activity, final BillingService billingService,
		final SupAnalytics supAnalytics, final SupJavascriptInterface jsInterface) {
        this.activity = activity;
        this.billingService = billingService;
        this.supAnalytics = supAnalytics;
        this.jsInterface = jsInterface;
    }

    public void getNativeOffers(final List<String> productIDs, final String data) {
        if (activity.isInBackground()) {
            return;
        }

        // A false return means the request was not taken, so the same call is repeated after
        // 10,000 ms. The chain ends when the call succeeds, when the activity is in the
        // background, or when onStop or onDestroy clears the handler.
        if (!billingService.getNativeOffers(productIDs, this)) {
            delayedBillingResponseHandler.postDelayed(
                    () -> getNativeOffers(productIDs, data), TimeUnit.MILLISECONDS
                            .convert(10, TimeUnit.SECONDS
                    )
            );
        }
    }

    @Override
    public void onNativeOffersReady(final List<JSONObject> dataList) {
        // A null list is ignored, which leaves the previous offers in place.
        if (dataList != null) {
            this.productList = dataList;
            this.activity.onNativeOffersReceived(dataList);
        }
    }

    public void consumeTheProductOfReceipt(final String receipt) throws JSONException {
        // A purchase is logged only when the billing service returns a non-null product ID.
        final String productID = billingService.consumeTheProductOfReceipt(receipt);

        if (productID != null) {
            logPurchase(productID);
        }
    }

    private void logPurchase(String productID) throws JSONException {
        final JSONObject productDetail = getProductDetail(productID);

        if (productDetail != null) {
            final float price = getProductPrice(productDetail);
            final String currency = getProductCurrency(productDetail);
            supAnalytics.logPurchase(price, currency, productID);
        } else {
            // Without a matching offer, the purchase is not sent to analytics; the missing detail
            // is reported as an exception instead.
            activity.handleException(new Exception("productDetail is missing for productId: " + productID));
        }
    }

    private JSONObject getProductDetail(final String productID) throws JSONException {
        if (this.productList != null) {
            // A linear search in which the first offer whose "productId" equals the ID wins; an
            // offer without that key makes getString throw.
            for (JSONObject jsonObject : this.productList) {
                if (jsonObject.getString("productId").equals(productID)) {
                    return jsonObject;
                }
            }
        }
        return null;
    }

    private String getProductCurrency(final JSONObject productDetail) throws JSONException {
        return productDetail.getString("price_currency_code");
    }

    private float getProductPrice(final JSONObject productDetail) throws JSONException {
        // Converts micro-units to currency units, for example 990000 micros to 0.99.
        return getProductPriceMicros(productDetail) / 1000000f;
    }

    private long getProductPriceMicros(final JSONObject productDetail) throws JSONException {
        return productDetail.getLong("price_amount_micros");
    }

    /**
     * paymentData is JSON with "productID" and "invoiceID". Price and currency are added only when
     * the product is in the stored offer list. A missing field throws, and any caught exception is
     * recorded and the client is told the payment was cancelled.
     */
    public void onCheckout(final String paymentData) {
        try {
            final JSONObject json = new JSONObject(paymentData);
            final String productID = json.getString("productID");
            activity.appContext.getLogger().i(DEBUG_TAG, "Purchase flow was started for product id: " + productID);

            final JSONObject checkoutJson = new JSONObject();
            if (productList != null) {
                for (JSONObject jsonObject : productList) {
                    if (jsonObject.getString("productId").equals(productID)) {
                        final long priceMicros = getProductPriceMicros(jsonObject);
                        final String currencyCode = getProductCurrency(jsonObject);
                        checkoutJson.put("price_amount_micros", priceMicros);
                        checkoutJson.put("price_currency_code", currencyCode);
                        break;
                    }
                }
            }
            checkoutJson.put("invoiceID", json.getString("invoiceID"));

            billingService.checkout(productID, checkoutJson.toString());
        } catch (RemoteException | IntentSender.SendIntentException | JSONException e) {
            this.activity.recordException(e);
            jsInterface.onPaymentRequestCancelled();
        }
    }

    public void tryToConsumeOwnedProducts() {
        if (activity.isInBackground()) {
            return;
        }

        billingService.tryToConsumeOwnedProducts();
    }

    public void onStart() {
        billingService.onStart();
    }

    public void onResume() {
        billingService.onResume();
    }

    public void onStop() {
        billingService.onStop();
        // Drops pending offer retries, so none runs while the activity is stopped.
        delayedBillingResponseHandler.removeCallbacksAndMessages(null);
    }

    public void onDestroy() {
        billingService.onDestroy();
        delayedBillingResponseHandler.removeCallbacksAndMessages(null);
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        billingService.onActivityResult(requestCode, resultCode, data);
    }

    public void showInAppPromo() {
        // The promo is skipped while the activity is in the background.
        if (!activity.isInBackground()) {
            billingService.showInAppPromo();
        }
    }
}
