/*
 * Runnable that rebuilds the billing client of the service held in owner.data; each mode value
 * takes the same path.
 */
package billing;

import app.cache.NotificationParams;

public final class BillingReconnectTask implements Runnable {
    public final int mode;
    public final NotificationParams owner;

    public BillingReconnectTask(NotificationParams owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ((BillingServiceBase) this.owner.data).initBillingClient();
                break;
            default:
                ((BillingServiceBase) this.owner.data).initBillingClient();
                break;
        }
    }
}
