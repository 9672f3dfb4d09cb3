/*
 * Concrete billing service that adds nothing to the base. Constructing it starts a billing
 * connection at once.
 */
package billing;

import com.welmevel.sup.android.AppLogger;
import com.welmevel.sup.android.MainActivity;
import com.welmevel.sup.android.WebViewBridge;

public final class BillingService extends BillingServiceBase {
    public BillingService(MainActivity activity, WebViewBridge jsBridge, AppLogger logger) {
        super(activity, jsBridge, logger);
    }
}
