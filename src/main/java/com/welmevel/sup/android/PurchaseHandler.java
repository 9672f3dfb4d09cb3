/*
 * Bridges purchases between the game's JavaScript side and the billing service. startPurchaseFlow
 * parses a request carrying productID and invoiceID, adds the price and currency when
 * productDetails has a matching entry, and starts checkout. A JSON error instead reports
 * onPaymentRequestCancelled to JS. logPurchase consumes a receipt and finds the same product's
 * details, then sends AppsFlyer purchase and milestone events and updates a persisted purchase
 * count. It can also forward the enriched details to JS. Both paths share one lazily created
 * billing service, and both read productDetails, which is filled elsewhere.
 */
package com.welmevel.sup.android;

import android.text.TextUtils;
import android.util.Log;

import ads.payload.AppsFlyerTracker;

import app.callback.MultiCallbackHandler;
import app.persistence.PreferenceStore;
import app.text.StringBuilderHelper;

import billing.BillingServiceBase;

import com.doradogames.conflictnations.worldwar3.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects the game's purchase flow to the billing service:
 *
 * <ol>
 *   <li>{@link #getBillingService()} creates the billing service on first use
 *       via {@link MainActivity#createBillingService}.</li>
 *   <li>{@link #startPurchaseFlow(String)} starts the checkout for a product,
 *       adding its price details when known.</li>
 *   <li>{@link #logPurchase(String)} looks up the product's price details after
 *       a purchase and logs the purchase to AppsFlyer and, if
 *       {@code has_log_rest_api_enabled} is set, to the game.</li>
 * </ol>
 *
 * <p>{@link #productDetails} holds the product detail JSON objects used for
 * those price lookups.
 */
public final class PurchaseHandler {

    public final MainActivity activity;
    public final Analytics eventTracker;
    public final WebViewBridge webViewBridge;
    /**
     * A raw list of JSONObject entries keyed by "productId". While it is null, lookups find
     * nothing: checkout then gets no price, and logging reports a missing detail.
     */
    public ArrayList productDetails = null;
    /**
     * Stays null until the first getBillingService call.
     */
    public BillingServiceBase billingService = null;
    public final MultiCallbackHandler activityHolder;

    /**
     * @param activity host activity.
     * @param eventTracker analytics tracker — receives
     *                 {@code logOnboardingEvent("appPurchase", "shop")}
     *                 for each logged purchase.
     * @param webViewBridge channel to JS — receives the
     *                 {@code logRestApiPurchaseEvent} call if the
     *                 {@code has_log_rest_api_enabled} resource is true.
     * @param activityHolder holds the {@link MainActivity} whose resources
     *                 are read in {@link #logPurchase(String)}.
     */
    public PurchaseHandler(MainActivity activity, Analytics eventTracker, WebViewBridge webViewBridge, MultiCallbackHandler activityHolder) {
        this.activity = activity;
        this.eventTracker = eventTracker;
        this.webViewBridge = webViewBridge;
        this.activityHolder = activityHolder;
    }

    // ── Post-purchase logging ───────────────────────────────────────

    // Purchase logging to AppsFlyer, plus the optional REST API event.
    public final void logPurchase(String purchaseJson) throws JSONException {
        BillingServiceBase billing = getBillingService();
        // The code reads the result's first as the product id and its second as the invoice id. A
        // null result means there is nothing to log.
        PreferenceStore purchase = billing.consumeReceipt(purchaseJson);

        if (purchase == null) {
            return;
        }

        String productId = (String) purchase.first;

        JSONObject pd = null;

        // A linear search where the first entry whose productId equals the purchased id wins. An
        // entry without a "productId" key throws JSONException out of this method.
        if (this.productDetails != null) {
            int i = 0;
            int size = this.productDetails.size();

            while (true) {
                if (i >= size) {
                    break;
                }

                Object obj = this.productDetails.get(i);
                i++;

                JSONObject jd = (JSONObject) obj;
                if (jd.getString("productId").equals(productId)) {
                    pd = jd;
                    break;
                }
            }
        }

        if (pd != null) {
            // The price is converted from micros to units, for example 4990000 micros / 1e6 =
            // 4.99f.
            float revenue = pd.getLong("price_amount_micros") / 1.0E6F;
            String priceCurrencyCode = pd.getString("price_currency_code");
            String invoiceId = (String) purchase.second;
            this.eventTracker.logOnboardingEvent("appPurchase", "shop");
            AppsFlyerTracker appsFlyerTracker = this.eventTracker.appsFlyerTracker;
            HashMap<String, Object> purchaseValues = new HashMap<>();
            purchaseValues.put("af_revenue", revenue);
            purchaseValues.put("af_currency", priceCurrencyCode);
            purchaseValues.put("af_content_id", productId);
            // A null or empty invoice id leaves af_order_id out of the event.
            if (!TextUtils.isEmpty(invoiceId)) {
                purchaseValues.put("af_order_id", invoiceId);
            } else {
                Log.d("cf.a1", "logPurchase: no invoiceID, af_order_id is omitted");
            }

            String purchaseLog = "logPurchase: af_purchase " + purchaseValues;
            Log.d("cf.a1", purchaseLog);
            HashMap<String, Object> milestoneValues = new HashMap<>();
            milestoneValues.put("af_content_id", productId);
            milestoneValues.put("af_price", revenue);
            PreferencesStore prefs = appsFlyerTracker.prefs;
            // The stored count plus one. For example, a stored 2 gives 3 and fires
            // bl_third_purchase, while counts other than 1, 3 and 10 fire no milestone. The count
            // advances only when product details were found.
            int purchaseCount = prefs.preferences.getInt("purchaseCount", 0) + 1;
            switch (purchaseCount) {
                case 1:
                    appsFlyerTracker.trackEvent("bl_first_purchase", milestoneValues);
                    break;
                case 3:
                    appsFlyerTracker.trackEvent("bl_third_purchase", milestoneValues);
                    break;
                case 10:
                    appsFlyerTracker.trackEvent("bl_tenth_purchase", milestoneValues);
                default:
            }

            // apply updates the in-memory preferences at once and writes to disk asynchronously,
            // so the next purchase reads the incremented value.
            prefs.editor.putInt("purchaseCount", purchaseCount).apply();
            appsFlyerTracker.trackEvent("af_purchase", purchaseValues);
            // The flag is read from the activity held by activityHolder, not from this.activity.
            if (((MainActivity) this.activityHolder.target).getResources().getBoolean(R.bool.has_log_rest_api_enabled)) {
                // The purchase JSON must contain a "json" string, or JSONException leaves the
                // method after the AppsFlyer events have already been sent.
                JSONObject receipt = new JSONObject(purchaseJson);
                // pd is the object stored in productDetails, so the added "receipt" and "price"
                // keys stay on that entry afterwards.
                pd.put("receipt", receipt.getString("json"));
                pd.put("price", revenue);
                String eventJson = pd.toString();
                // The JSON text is inserted as the call's argument expression, so JS receives it
                // as an object literal.
                this.webViewBridge.callNativeAppInterface("logRestApiPurchaseEvent", eventJson, null);
            }
        } else {
            // Without details, no events are sent and the count is not incremented; the problem
            // goes to the activity instead of being thrown.
            Exception missingDetail = new Exception(StringBuilderHelper.concat("productDetail is missing for productId: ", productId));
            this.activity.handleException(missingDetail);
        }
    }

    /**
     * Created once, with the activity's logger, and reused by both purchase paths.
     */
    public final BillingServiceBase getBillingService() {
        if (billingService == null) {
            AppLogger logger = activity.appContext.logger;
            this.billingService = this.activity.createBillingService(this.webViewBridge, logger);
        }

        return this.billingService;
    }

    public final void startPurchaseFlow(String requestJsonString) {
        Exception exception;
        try {
            JSONObject requestJson = new JSONObject(requestJsonString);
            // The request uses the key "productID", while the detail entries use "productId".
            String productId = requestJson.getString("productID");
            AppLogger logger = this.activity.appContext.logger;
            Log.i("com.welmevel.sup.android.v", "Purchase flow was started for product id: " + productId);
            JSONObject checkoutInfo = new JSONObject();

            JSONObject productDetail;
            boolean found;
            // break search jumps past the not-found assignments, leaving found true and
            // productDetail set.
            search: {
                if (this.productDetails != null) {
                     for (Object item : this.productDetails) {
                        JSONObject detail = (JSONObject) item;
                         if ((detail.getString("productId").equals(productId))) {
                            found = true;
                            productDetail = detail;
                            break search;
                        }
                     }
                }

                found = false;
                productDetail = null;
            }

            // Without a match, checkout still proceeds, carrying only the invoice id.
            if (found) {
                long micros = productDetail.getLong("price_amount_micros");
                String currency = productDetail.getString("price_currency_code");
                checkoutInfo.put("price_amount_micros", micros);
                checkoutInfo.put("price_currency_code", currency);
            }

            // A missing invoiceID throws JSONException, which cancels the flow even when the
            // product lookup succeeded.
            checkoutInfo.put("invoiceID", requestJson.getString("invoiceID"));
            BillingServiceBase service = this.getBillingService();
            String checkoutJson = checkoutInfo.toString();
            service.startCheckout(productId, checkoutJson);
            // The return skips the error reporting below, which only JSON failures reach.
            return;
        } catch (JSONException e) {
            exception = e;
        }
        this.activity.recordException(exception);
        this.webViewBridge.callNativeAppInterface("onPaymentRequestCancelled", null, null);
    }
 }
