/*
 * Drives the app's purchase flow through BillingServiceBase. The page asks for offers and checks
 * out through the JavaScript interface, and the test plays the Play Store by calling the service's
 * billing listener methods with results it builds itself. Results reach the page as evaluated
 * scripts, read with AppRule.scripts. Errors land in the crash reporter's recorded list and
 * purchase analytics in AppsFlyer's events, and setUp clears both because they outlive a test.
 * Further tests check that purchase polling runs only while resumed, and that the billing client
 * reconnects after a failed setup and across stop and restart.
 */
package com.welmevel.sup.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.z_2;

import app.cache.NotificationParams;

import billing.BillingServiceBase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.appsflyer.AppsFlyerLib;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRule.RecordingWebView.class)
public class BillingTest {
    /**
     * A one-time product in the JSON form that ProductDetails parses: 4990000 price micros is 4.99
     * EUR, and offer-1 is its offer token.
     */
    private static final String GOLD = "{\"productId\":\"gold\",\"type\":\"inapp\",\"title\":\"Gold\",\"description\":\"1000 gold\","
            + "\"oneTimePurchaseOfferDetails\":{\"formattedPrice\":\"4,99 €\",\"priceAmountMicros\":4990000,"
            + "\"priceCurrencyCode\":\"EUR\",\"offerToken\":\"offer-1\"}}";
    /**
     * Response code 0 is the billing library's OK.
     */
    private static final BillingResult OK = BillingResult.newBuilder().setResponseCode(0).build();

    @Rule
    public final AppRule app = new AppRule();

    @Before
    public void setUp() {
        FirebaseCrashlytics.getInstance().recorded.clear();
        AppsFlyerLib.getInstance().events.clear();
    }

    /**
     * Read through the current activity on each call, so it follows a relaunch instead of keeping
     * an old service.
     */
    private BillingServiceBase billing() {
        return app.activity.appContext.purchaseManager.getBillingService();
    }

    /**
     * The page asks for its offers, and the test answers as a Play Store that sells the product.
     */
    private void storeSells(String productJson) throws Exception {
        app.fromPage(() -> app.page().getNativeOffers(new String[]{"gold"}, "en"));
        // Answers the query by calling the response listener directly with the one product and an
        // empty second list; idle then runs the posted work that sends the offers to the page.
        billing().onProductDetailsResponse(OK, new QueryProductDetailsResult(
                Collections.singletonList(new ProductDetails(productJson)), Collections.emptyList()));
        AppRule.idle();
    }

    @Test
    public void offersAreAskedFromTheStoreAndHandedToThePage() {
        app.launch();
        app.fromPage(() -> app.page().getNativeOffers(new String[]{"gold"}, "en"));
        // With no store answer yet, the page receives an empty offer array.
        assertTrue(AppRule.scripts().contains("nativeAppInterface.onNativeOffersReceived([]);"));
    }

    @Test
    public void checkoutOfAnUnknownProductIsCancelledAndAKnownOneEndsUnpaid() throws Exception {
        app.launch();
        app.fromPage(() -> app.page().onCheckout("{\"productID\":\"gold\",\"invoiceID\":\"inv-1\"}"));
        // Checking out gold before the store has described it records exactly one z_2 and tells
        // the page the request was cancelled.
        assertEquals(1, AppRule.recorded(z_2.class));
        assertTrue(AppRule.scripts().contains("nativeAppInterface.onPaymentRequestCancelled();"));

        // Once the store sells gold, the offers sent to the page start with its product JSON.
        storeSells(GOLD);
        String offers = AppRule.scripts();
        assertTrue(offers, offers.contains("onNativeOffersReceived([{\"productId\":\"gold\""));
        app.fromPage(() -> app.page().onCheckout("{\"productID\":\"gold\",\"invoiceID\":\"inv-1\"}"));
        // The count stays at 1, so the second checkout records no new z_2, but the page still gets
        // a cancellation.
        assertEquals(1, AppRule.recorded(z_2.class));
        assertTrue(AppRule.scripts().contains("nativeAppInterface.onPaymentRequestCancelled();"));
    }

    @Test
    public void paidPurchaseGoesToThePageAndIsConsumedAndLoggedOnceValidated() throws Exception {
        app.launch();
        storeSells(GOLD);
        // Drains the offer scripts so the next read holds only what the purchase produced.
        AppRule.scripts();
        String purchase = "{\"productId\":\"gold\",\"purchaseToken\":\"token-1\",\"purchaseState\":1,\"obfuscatedAccountId\":\"inv-1\"}";
        billing().onPurchasesUpdated(OK, Collections.singletonList(new Purchase(purchase, "signature-1")));
        AppRule.idle();
        String scripts = AppRule.scripts();
        // The regex keeps only the object argument of onPaymentRequestDone, matched lazily; (?s)
        // lets .* cross the newlines that scripts() puts between scripts. If the call is missing,
        // replaceAll returns the whole text, and the check below fails with that text as its
        // message.
        String receipt = scripts.replaceAll("(?s).*nativeAppInterface\\.onPaymentRequestDone\\((\\{.*?\\})\\);.*", "$1");
        assertTrue(receipt, receipt.contains("\"signature\":\"signature-1\"") && receipt.contains("\"invoiceID\":\"inv-1\""));

        // Sending the receipt back as validated must log the first purchase and af_purchase, raise
        // purchaseCount from 0 to 1, and send a REST purchase script.
        app.fromPage(() -> app.page().onNativePaymentValidated(receipt));
        assertTrue(AppsFlyerLib.getInstance().events.contains("bl_first_purchase"));
        assertTrue(AppsFlyerLib.getInstance().events.contains("af_purchase"));
        assertEquals(1, app.activity.appContext.userPreferences.preferences.getInt("purchaseCount", 0));
        assertTrue(AppRule.scripts().contains("nativeAppInterface.logRestApiPurchaseEvent({\"productId\":\"gold\""));
        // No invoice id is kept once the validated purchase is handled.
        assertTrue(billing().invoiceIds.isEmpty());
    }

    @Test
    public void purchasesArePolledInTheForegroundOnly() throws Exception {
        app.launch();
        // While paused, onClientReady must not start the poll timer.
        app.controller.pause();
        app.fromPage(() -> app.page().onClientReady("7"));
        assertNull(billing().pollTimer);

        app.controller.resume();
        AppRule.idle();
        // Called without fromPage, so the timer is checked before idle can run any of its work.
        app.page().onClientReady("7");
        assertNotNull(billing().pollTimer);
        // the store owns no purchases for the user, so the first poll ends the polling
        for (int i = 0; i < 250 && billing().pollTimer != null; i++) {
            // Sleeping gives the timer real time to fire, and idling runs the main-looper work
            // that follows. At most 250 rounds of 20 ms, about five seconds, are allowed before
            // the final check.
            Thread.sleep(20);
            AppRule.idle();
        }
        assertNull(billing().pollTimer);
    }

    @Test
    public void failedSetupIsRetriedAndTheConnectionFollowsTheLifecycle() {
        app.launch();
        BillingServiceBase billing = billing();
        BillingClient first = billing.billingClient;
        assertEquals(BillingClient.ConnectionState.CONNECTED, first.getConnectionState());

        // A NotificationParams built with the service and 17 is called as the setup listener with
        // code 3, billing unavailable, which counts one retry attempt.
        new NotificationParams(billing, 17).onBillingSetupFinished(
                BillingResult.newBuilder().setResponseCode(3).setDebugMessage("unavailable").build());
        assertEquals(1, billing.connectionRetryPolicy.attemptCount);
        // Advancing the main looper five seconds runs the scheduled retry, which must build a new
        // client, connect it and reset the attempt count to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotSame(first, billing.billingClient);
        assertEquals(BillingClient.ConnectionState.CONNECTED, billing.billingClient.getConnectionState());
        assertEquals(0, billing.connectionRetryPolicy.attemptCount);

        app.controller.pause().stop();
        // Stopping the activity drops the client entirely; restarting builds and connects a new
        // one.
        assertNull(billing.billingClient);
        app.controller.restart();
        AppRule.idle();
        assertEquals(BillingClient.ConnectionState.CONNECTED, billing.billingClient.getConnectionState());
    }
}
