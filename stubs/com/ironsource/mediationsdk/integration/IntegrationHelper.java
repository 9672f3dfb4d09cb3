// Stand-in for the IronSource (LevelPlay) ads SDK.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

public final class IntegrationHelper {
    private IntegrationHelper() {
    }

    /**
     * Only logs one line here; the SDK's own helper checks each adapter and the integration setup.
     */
    public static void validateIntegration(Activity activity) {
        Log.i("IntegrationHelper", "Verifying integration: the stand-in ad service needs no adapters");
    }
}
