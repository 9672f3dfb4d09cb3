/*
 * Runs on each tick of the billing service's poll timer. When the service's client is CONNECTED,
 * it asks for owned one-time purchases, and the result goes to the service's
 * onQueryPurchasesResponse. Otherwise it rebuilds the client, and a later tick queries once that
 * client has connected.
 */
package billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.TimerTask;

public final class PurchasePollTask extends TimerTask {
    public final BillingServiceBase billingService;

    public PurchasePollTask(BillingServiceBase billingService) {
        super();
        this.billingService = billingService;
    }

    @Override
    public final void run() {
        boolean isConnected = true;
        BillingServiceBase billingService = this.billingService;
        BillingClient client = billingService.billingClient;
        // A null client reads as -1, so a dropped client is rebuilt here too.
        int connectionState = client == null ? -1 : client.getConnectionState();
        // Any state other than CONNECTED rebuilds the client instead of querying.
        if (connectionState != BillingClient.ConnectionState.CONNECTED) {
            isConnected = false;
        }
        if (isConnected) {
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
            // The service is passed as the purchases listener.
            billingService.billingClient.queryPurchasesAsync(params, billingService);
            return;
        }
        billingService.initBillingClient();
    }
}
