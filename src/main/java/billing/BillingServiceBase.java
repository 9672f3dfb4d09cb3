/*
 * Wraps the Play Billing client for an app whose checkout UI lives in a web layer reached through
 * the JS bridge. It connects, loads one-time product offers, launches checkout, reports purchases
 * to the web layer and consumes receipts. Every public operation first checks that the client is
 * CONNECTED and ready. If it is not, scheduleWithRetry rebuilds the client and reposts the same
 * operation on the main thread under that operation's own RetryPolicy. The class is itself the
 * listener for purchase updates, consume results, purchase queries and product details, so those
 * callbacks feed shared state: the cached productDetails, the invoiceIds map and the poll timer.
 * queryNativeOffers must succeed before startCheckout can find a product.
 */
package billing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.z_2;

import app.cache.CacheCallback;
import app.cache.NotificationParams;
import app.persistence.PreferenceStore;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.UnfetchedProduct;
import com.welmevel.sup.android.AppLogger;
import com.welmevel.sup.android.MainActivity;
import com.welmevel.sup.android.PurchaseHandler;
import com.welmevel.sup.android.WebViewBridge;
import com.ironsource.BillingRetryRunnable;

import errors.BillingStateException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BillingServiceBase implements PurchasesUpdatedListener, ConsumeResponseListener,
        PurchasesResponseListener, ProductDetailsResponseListener {
    public static final int BILLING_RESPONSE_OK = 0;

    public final MainActivity activity;
    public final WebViewBridge jsBridge;
    public final AppLogger logger;
    /**
     * Bound to the main looper, so every retried operation runs on the main thread after its
     * delay.
     */
    public final Handler mainHandler;

    /**
     * Drives PurchasePollTask and is null whenever no polling runs. startPurchasePolling replaces
     * it, and processPurchases or a failed purchase query cancels it.
     */
    public Timer pollTimer = null;
    public final HashMap<String, String> invoiceIds = new HashMap<>();

    /**
     * Each policy is (delay seconds, max attempts) with its own counter, so one operation's
     * retries don't use up another's budget. For example, checkoutRetryPolicy(1, 3) waits 1000 ms
     * and allows counts 0 to 3, which is four reposts, before giving up.
     */
    public final RetryPolicy connectionRetryPolicy = new RetryPolicy(5, 100);
    public final RetryPolicy ownedConsumeRetryPolicy = new RetryPolicy(5, 100);
    public final RetryPolicy receiptConsumeRetryPolicy = new RetryPolicy(5, 10);
    public final RetryPolicy offersRetryPolicy = new RetryPolicy(2, 50);
    public final RetryPolicy checkoutRetryPolicy = new RetryPolicy(1, 3);

    /**
     * Replaced on every rebuild and null after endBillingClientConnection. Every check reads it
     * through a local and treats null as state -1.
     */
    public BillingClient billingClient;
    /**
     * Result of the last successful details query, null until the first one. startCheckout
     * searches it.
     */
    public List productDetails;
    /**
     * Set on each queryNativeOffers call; onProductDetailsResponse reads its target.
     */
    public CacheCallback nativeOffersCallback;

    public BillingServiceBase(MainActivity activity, WebViewBridge jsBridge, AppLogger logger) {
        this.activity = activity;
        this.jsBridge = jsBridge;
        this.logger = logger;
        this.mainHandler = new Handler(Looper.getMainLooper());
        // The client starts connecting as soon as the service is built.
        initBillingClient();
    }

    /**
     * Rebuilds the client unless skipReconnect is set, then reposts task after policy.delayMillis
     * and counts the attempt. Once attemptCount exceeds maxAttempts it records the failure, runs
     * onExhausted if one was given and posts nothing. The counter stays unchanged then, so later
     * calls stay exhausted until an operation finds the client ready and zeroes it.
     */
    public final void scheduleWithRetry(Runnable task, com.ironsource.adapters.applovin.a_2 onExhausted,
            RetryPolicy policy, String action, boolean skipReconnect) {
        if (!skipReconnect) {
            // Reconnect unless a connection attempt is already in progress
            BillingClient client = this.billingClient;
            // Rebuilding while CONNECTING would end the connection that is being opened.
            boolean isConnecting = (client == null ? -1 : client.getConnectionState()) == BillingClient.ConnectionState.CONNECTING;
            if (!isConnecting) {
                initBillingClient();
            }
        }
        // Reached after the rebuild above, so even the exhausted call still reconnects.
        if (policy.attemptCount > policy.maxAttempts) {
            BillingStateException error = new BillingStateException(
                    "Illegal google billing client state: " + getConnectionStateName() + ", action: " + action);
            this.activity.recordException(error);
            if (onExhausted != null)
                onExhausted.run();
            return;
        }
        policy.attemptCount++;
        this.mainHandler.postDelayed(task, policy.delayMillis);
    }

    /**
     * Launches the Play purchase flow for storeOfferId using the cached details from the last
     * offers query. When the client isn't ready it retries on checkoutRetryPolicy, and once that
     * is exhausted it runs the a_2 object built from jsBridge.
     */
    public final void startCheckout(String storeOfferId, String webSessionPayload) {
        Log.i("g4.f", "checkout storeOfferID: " + storeOfferId);
        Log.i("g4.f", "checkout payload: " + webSessionPayload);

        BillingClient client = this.billingClient;
        boolean isConnected = (client == null ? -1 : client.getConnectionState()) == BillingClient.ConnectionState.CONNECTED;
        if (!isConnected || !this.billingClient.isReady()) {
            scheduleWithRetry(
                    new BillingRetryRunnable(this, storeOfferId, webSessionPayload, 28),
                    new com.ironsource.adapters.applovin.a_2(this.jsBridge, 15),
                    this.checkoutRetryPolicy,
                    "checkoutRetryPolicy",
                    false);
            return;
        }

        // The client is ready, so the counter is zeroed and a later outage gets the full retry
        // budget again.
        this.checkoutRetryPolicy.attemptCount = 0;

        // Linear search by product id. With no cache, before any successful offers query, nothing
        // matches.
        ProductDetails matchedProduct = null;
        if (this.productDetails != null) {
            Iterator it = this.productDetails.iterator();
            while (it.hasNext()) {
                ProductDetails product = (ProductDetails) it.next();
                if (product.getProductId().equals(storeOfferId)) {
                    matchedProduct = product;
                    break;
                }
            }
        }

        // An unknown product is recorded and reported to the web layer as a cancelled payment, and
        // no flow is launched.
        if (matchedProduct == null) {
            this.activity.recordException(new z_2(storeOfferId, 6));
            this.jsBridge.callNativeAppInterface("onPaymentRequestCancelled", null, null);
            return;
        }

        BillingFlowParams.ProductDetailsParams.Builder productParamsBuilder = BillingFlowParams.ProductDetailsParams
                .newBuilder()
                .setProductDetails(matchedProduct);

        ProductDetails.OneTimePurchaseOfferDetails offerDetails = matchedProduct.getOneTimePurchaseOfferDetails();
        // The offer token is set only when the product has a one-time offer.
        if (offerDetails != null) {
            productParamsBuilder.setOfferToken(offerDetails.getOfferToken());
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = Collections.singletonList(productParamsBuilder.build());
        BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList);

        try {
            JSONObject payloadJson = new JSONObject(webSessionPayload);
            String invoiceId = payloadJson.optString("invoiceID");
            if (!invoiceId.isEmpty()) {
                flowParamsBuilder.setObfuscatedAccountId(invoiceId);
            }
        } catch (JSONException e) {
            Log.e("g4.f", "Failed to parse checkout payload", e);
        }

        // The returned result is ignored; the outcome arrives through onPurchasesUpdated.
        this.billingClient.launchBillingFlow(this.activity, flowParamsBuilder.build());
    }

    /**
     * Consumes the purchase in a receipt shaped like processPurchases' output: an object whose
     * "json" field holds the purchase with purchaseToken and productId. It returns a
     * PreferenceStore with productId and the invoiceID remembered for that token, which is null if
     * none was stored. It returns null when the client isn't ready (a retry is scheduled, with no
     * exhausted action) or when the receipt can't be parsed.
     */
    public final PreferenceStore consumeReceipt(String receipt) {
        BillingClient client = this.billingClient;
        boolean isConnected = (client == null ? -1 : client.getConnectionState()) == BillingClient.ConnectionState.CONNECTED;
        if (!isConnected || !this.billingClient.isReady()) {
            scheduleWithRetry(
                    new com.tiktok.appevents.e_2(18, this, receipt),
                    null,
                    this.receiptConsumeRetryPolicy,
                    "consumeTheProductOfReceipt",
                    false);
            return null;
        }

        this.receiptConsumeRetryPolicy.attemptCount = 0;

        try {
            String jsonStr = new JSONObject(receipt).getString("json");
            JSONObject jsonObj = new JSONObject(jsonStr);
            String purchaseToken = jsonObj.getString("purchaseToken");
            String productId = jsonObj.getString("productId");
            String invoiceId = this.invoiceIds.get(purchaseToken);

            Log.i("g4.f", "consumeTheProductOfReceipt: productId: " + productId + " invoiceID: " + invoiceId);

            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();
            // Consumption is asynchronous, so the value below is returned before it completes; the
            // result arrives in onConsumeResponse.
            this.billingClient.consumeAsync(consumeParams, this);

            return new PreferenceStore(4, productId, invoiceId);
        } catch (JSONException e) {
            this.activity.recordException("consumeTheProductOfReceipt:", e);
            return null;
        }
    }

    public final String getConnectionStateName() {
        BillingClient client = this.billingClient;
        // -1 stands for a missing client, matching how the readiness checks read state.
        int stateCode = client == null ? -1 : client.getConnectionState();
        switch (stateCode) {
            case -1:
                return "BILLING_CLIENT_NOT_INITIALIZED";
            case BillingClient.ConnectionState.DISCONNECTED:
                return "DISCONNECTED";
            case BillingClient.ConnectionState.CONNECTING:
                return "CONNECTING";
            case BillingClient.ConnectionState.CONNECTED:
                return "CONNECTED";
            case BillingClient.ConnectionState.CLOSED:
                return "CLOSED";
            default:
                return "UNKNOWN";
        }
    }

    public final void queryNativeOffers(List productIds, CacheCallback callback) {
        Log.d("g4.f", "getNativeOffers: " + productIds);
        // Stored before the readiness check, so each call replaces the callback that the next
        // details response uses.
        this.nativeOffersCallback = callback;

        BillingClient client = this.billingClient;
        boolean isConnected = (client == null ? -1 : client.getConnectionState()) == BillingClient.ConnectionState.CONNECTED;
        if (!isConnected || !this.billingClient.isReady()) {
            scheduleWithRetry(
                    new BillingRetryRunnable(this, productIds, callback, 29),
                    null,
                    this.offersRetryPolicy,
                    "getNativeOffers",
                    false);
            return;
        }

        this.offersRetryPolicy.attemptCount = 0;

        // Every id is queried as a one-time (INAPP) product.
        ArrayList products = new ArrayList();
        Iterator it = productIds.iterator();
        while (it.hasNext()) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId((String) it.next())
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();
        // The answer arrives in onProductDetailsResponse.
        this.billingClient.queryProductDetailsAsync(params, this);
    }

    /**
     * Builds a fresh client on each call. The constructor, scheduleWithRetry, PurchasePollTask and
     * BillingReconnectTask all call it.
     */
    public final void initBillingClient() {
        Log.i("g4.f", "initBillingClient");

        // The old client's connection is ended so only the new client stays connected.
        if (this.billingClient != null) {
            this.billingClient.endConnection();
        }

        // With pending one-time purchases enabled, such purchases can arrive in a state other than
        // PURCHASED, which processPurchases treats as unfinished.
        PendingPurchasesParams purchasesParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build();

        this.billingClient = BillingClient.newBuilder(this.activity)
                .enablePendingPurchases(purchasesParams)
                .setListener(this)
                .build();

        // The NotificationParams object serves as the connection-state listener the library
        // requires.
        this.billingClient.startConnection(new NotificationParams(this, 17));
    }

    /**
     * Ends the client's connection and drops it, so the next start or resume builds a new one.
     */
    public final void endBillingClientConnection() {
        Log.i("g4.f", "endBillingClientConnection");
        if (this.billingClient != null) {
            this.billingClient.endConnection();
            // Null makes every readiness check fail, so work goes through scheduleWithRetry, which
            // rebuilds the client.
            this.billingClient = null;
        }
    }

    /**
     * Each purchase in the PURCHASED state is reported to the web layer with an invoiceID, which
     * is "" when the purchase carries none. Any other state marks the batch unfinished. An empty
     * list counts as finished and stops polling.
     */
    public final void processPurchases(List purchases, boolean enablePeriodicChecks) {
        // Stays true only while every purchase is in state PURCHASED.
        boolean allAcknowledged = true;
        Log.i("g4.f", "processOkBillingStatus | isPaymentResult: " + enablePeriodicChecks);

        Iterator it = purchases.iterator();
        while (it.hasNext()) {
            Purchase purchase = (Purchase) it.next();
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                String purchaseData = purchase.getOriginalJson();
                String signature = purchase.getSignature();

                String invoiceId = "";
                if (purchase.getAccountIdentifiers() != null
                        && purchase.getAccountIdentifiers().getObfuscatedAccountId() != null) {
                    invoiceId = purchase.getAccountIdentifiers().getObfuscatedAccountId();
                }

                Log.d("g4.f", "purchase data : " + purchaseData);
                Log.d("g4.f", "signature: " + signature);
                Log.d("g4.f", "product IDs: " + purchase.getProducts());
                Log.d("g4.f", "invoiceID: " + invoiceId);

                // Remembered by token so consumeReceipt can return this purchase's invoiceID
                // later.
                if (!invoiceId.isEmpty()) {
                    this.invoiceIds.put(purchase.getPurchaseToken(), invoiceId);
                }

                try {
                    JSONObject purchaseResult = new JSONObject();
                    purchaseResult.put("json", new JSONObject(purchaseData));
                    purchaseResult.put("signature", signature);
                    purchaseResult.put("invoiceID", invoiceId);
                    // The web layer receives {json, signature, invoiceID}, the shape
                    // consumeReceipt later reads back.
                    this.jsBridge.callNativeAppInterface("onPaymentRequestDone", purchaseResult.toString(), null);
                } catch (JSONException e) {
                    Log.e("com.welmevel.sup.android.p", "payment request done data creation failed", e);
                }
            } else {
                allAcknowledged = false;
            }
        }

        // Example: with one PURCHASED and one PENDING purchase, the first is reported, then the
        // web layer hears onPaymentRequestNotFinished and the timer keeps polling.
        if (allAcknowledged) {
            if (this.pollTimer != null) {
                this.pollTimer.cancel();
                this.pollTimer = null;
            }
        } else {
            this.jsBridge.callNativeAppInterface("onPaymentRequestNotFinished", null, null);
            // The popup is shown only for results of a purchase flow, not for timer polls.
            if (enablePeriodicChecks) {
                this.jsBridge.callNativeAppInterface("showPendingPurchasePopup", null, null);
            }
        }
    }

    /**
     * Starts polling owned purchases every 10 s on a Timer once the client is ready. Otherwise it
     * retries on ownedConsumeRetryPolicy.
     */
    public final void startPurchasePolling() {
        Log.i("g4.f", "tryToConsumeOwnedProducts");

        BillingClient client = this.billingClient;
        boolean isConnected = (client == null ? -1 : client.getConnectionState()) == BillingClient.ConnectionState.CONNECTED;
        if (!isConnected || !this.billingClient.isReady()) {
            scheduleWithRetry(new com.ironsource.adapters.applovin.a_2(this, 14), null, this.ownedConsumeRetryPolicy,
                    "tryToConsumeOwnedProducts", false);
            return;
        }

        this.ownedConsumeRetryPolicy.attemptCount = 0;

        Log.i("g4.f", "startPurchaseStatePolling");
        // Any running timer is cancelled first so only one timer polls.
        if (this.pollTimer != null) {
            this.pollTimer.cancel();
            this.pollTimer = null;
        }
        this.pollTimer = new Timer();

        PurchasePollTask pollTask = new PurchasePollTask(this);
        long intervalMillis = TimeUnit.MILLISECONDS.convert(10L, TimeUnit.SECONDS);
        // A delay of 0 makes the first query run at once, then every 10000 ms. The task runs on
        // the Timer's own thread, not through mainHandler.
        this.pollTimer.schedule(pollTask, 0L, intervalMillis);
    }

    @Override
    public final void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        // Removed before the code is checked, so a failed consume also forgets the invoiceID.
        this.invoiceIds.remove(purchaseToken);

        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            String errorMsg = "GoogleBillingServiceBase | onConsumeResponse responseCode: " + responseCode
                    + " message: " + billingResult.getDebugMessage() + " token: " + purchaseToken;
            this.activity.recordErrorMessage(errorMsg);
        } else {
            Log.i("g4.f", "onConsumeResponse: success");
        }
    }

    @Override
    public final void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryResult) {
        int responseCode = billingResult.getResponseCode();
        // A failure returns without touching the cache or the callback, so earlier productDetails
        // stay usable and no caller is notified.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            this.activity.recordErrorMessage("GoogleBillingServiceBase | onProductDetailsResponse responseCode: "
                    + responseCode + " message: " + billingResult.getDebugMessage());
            return;
        }
        Log.i("g4.f", "onProductDetailsResponse: success");
        List productDetails = queryResult.getProductDetailsList();

        // The cache also keeps products without a one-time offer; startCheckout launches those
        // without an offer token.
        this.productDetails = productDetails;

        // Unfetched products are only logged and never reach the web layer.
        Iterator unfetchedIt = queryResult.getUnfetchedProductList().iterator();
        while (unfetchedIt.hasNext()) {
            UnfetchedProduct unfetched = (UnfetchedProduct) unfetchedIt.next();
            Log.e("g4.f", "onProductDetailsResponse: unfetched product " + unfetched.getProductId()
                    + " statusCode: " + unfetched.getStatusCode());
        }

        ArrayList nativeOffers = new ArrayList();
        Iterator it = productDetails.iterator();
        while (it.hasNext()) {
            ProductDetails product = (ProductDetails) it.next();
            ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOffer = product.getOneTimePurchaseOfferDetails();

            JSONObject json = null;
            if (oneTimePurchaseOffer == null) {
                // Such a product is recorded and left out of the offers list.
                this.activity.recordException(new z_2(product.getProductId(), 6));
            } else {
                try {
                    JSONObject offerJson = new JSONObject();
                    offerJson.put("productId", product.getProductId());
                    offerJson.put("type", product.getProductType());
                    offerJson.put("price", oneTimePurchaseOffer.getFormattedPrice());
                    offerJson.put("price_amount_micros", oneTimePurchaseOffer.getPriceAmountMicros());
                    offerJson.put("price_currency_code", oneTimePurchaseOffer.getPriceCurrencyCode());
                    offerJson.put("title", product.getTitle());
                    offerJson.put("description", product.getDescription());
                    // The one-time offer token is sent to the web layer under the key
                    // skuDetailsToken.
                    offerJson.put("skuDetailsToken", oneTimePurchaseOffer.getOfferToken());
                    json = offerJson;
                } catch (JSONException e) {
                    this.activity.recordException(e);
                }
            }

            if (json != null) {
                nativeOffers.add(json);
                Log.i("g4.f", "Available Product: " + json);
            }
        }

        // Requires queryNativeOffers to have set nativeOffersCallback with a PurchaseHandler
        // target.
        PurchaseHandler purchaseManager = (PurchaseHandler) this.nativeOffersCallback.target;
        // The handler keeps the JSON offers, and its activity is notified with the same list.
        purchaseManager.productDetails = nativeOffers;
        purchaseManager.activity.onNativeOffersReceived(nativeOffers);
    }

    @Override
    public final void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        int responseCode = billingResult.getResponseCode();
        // A cancel is only logged, while other codes are recorded as errors. Both paths cancel the
        // payment in the web layer.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            Log.i("g4.f", "onPurchasesUpdated: OK");
            Log.d("g4.f", "onPurchasesUpdated | success");
            // Passing true makes unfinished purchases from a purchase flow also show the pending
            // popup.
            processPurchases(purchases, true);
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            String msg = "onPurchasesUpdated responseCode: " + responseCode + " message: "
                    + billingResult.getDebugMessage();
            Log.i("g4.f", msg);
            this.jsBridge.callNativeAppInterface("onPaymentRequestCancelled", null, null);
        } else {
            String errorMsg = "GoogleBillingServiceBase | onPurchasesUpdated responseCode: " + responseCode
                    + " message: " + billingResult.getDebugMessage();
            this.activity.recordErrorMessage(errorMsg);
            this.jsBridge.callNativeAppInterface("onPaymentRequestCancelled", null, null);
        }
    }

    @Override
    public final void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            Log.d("g4.f", "onQueryPurchasesResponse | success");
            // Passing false means no popup is shown on each poll tick.
            processPurchases(purchases, false);
        } else {
            String errorMsg = "GoogleBillingServiceBase | onQueryPurchasesResponse responseCode: " + responseCode
                    + " message: " + billingResult.getDebugMessage();
            this.activity.recordErrorMessage(errorMsg);
            // A failed query stops polling; only startPurchasePolling starts it again.
            if (this.pollTimer != null) {
                this.pollTimer.cancel();
                this.pollTimer = null;
            }
        }
    }
}
