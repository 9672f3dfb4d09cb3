package app.cache

import android.util.Log
import billing.BillingReconnectTask
import billing.BillingServiceBase
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

/**
 * The billing connection listener: data is the BillingServiceBase whose client it watches. A
 * failed setup or a lost service schedules a rebuild under the connection retry policy.
 */
class NotificationParams(
    @JvmField var data: Any?,
    @JvmField val kind: Int
) : BillingClientStateListener {

    override fun onBillingServiceDisconnected() {
        val client = data as BillingServiceBase
        Log.i("g4.f", "Billing client connection: billing service disconnected (state: " + client.getConnectionStateName() + ")")
        // Disconnects schedule a rebuild with BillingReconnectTask mode 1, while setup failures use mode 0.
        client.scheduleWithRetry(BillingReconnectTask(this, 1), null, client.connectionRetryPolicy, "onBillingServiceDisconnected", true)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val client = data as BillingServiceBase
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Log.i("g4.f", "Billing client connection: billing service connection established (state: " + client.getConnectionStateName() + ")")
            // Resets the attempt count so retries after a later failure start from zero.
            client.connectionRetryPolicy.attemptCount = 0
        } else {
            Log.e("g4.f", "Billing client connection failed (state: " + client.getConnectionStateName() + ")")
            client.scheduleWithRetry(BillingReconnectTask(this, 0), null, client.connectionRetryPolicy, "onBillingSetupFinished", true)
        }
    }

}
