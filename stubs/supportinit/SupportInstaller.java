// Stand-in for the Helpshift SDK.
package supportinit;

import android.app.Application;

import java.util.Map;

import support.HelpshiftSession;

public final class SupportInstaller {
    private SupportInstaller() {
    }

    /**
     * Installs the support SDK for the app id and domain; from then on it is initialised.
     */
    public static void install(Application application, String appId, String domain, Map<String, Object> config) {
        HelpshiftSession.instance = new HelpshiftSession(appId, domain, config);
    }
}
