/*
 * Builds and holds one instance of each app-wide helper for a main activity, wiring them together
 * through their constructors. The constructor creates them in dependency order, so each object
 * only receives collaborators that already exist: logger first, then utilities, preferences and
 * settings, the JavaScript bridge, sound, analytics, sign-in, purchases, the web view manager, and
 * last push notifications. The getters hand back those same instances, so every caller sharing an
 * AppContext shares one logger, one analytics object and so on.
 */
package com.welmevel.sup.android;

import com.welmevel.sup.android.sound.SoundManager;
import com.welmevel.sup.android.util.SupportChatUtils;

public class AppContext {

    private final SupLogger logger;
    private final SupportChatUtils supportChatUtils;
    private final SupUtils utils;
    private final SupUserPreferences supUserPreferences;
    private final SupEnvSettings supEnvSettings;
    private final SupResourceProvider resourceProvider;
    private final SupJavascriptInterface jsInterface;
    private final SoundManager soundManager;
    private final SupAnalytics supAnalytics;
    private final SupSSOManager supSSOManager;
    private final SupPurchaseManager supPurchaseManager;
    private final SupWebViewManager supWebViewManager;
    private final SupPushNotificationManager supNotificationManager;

    /**
     * The activity, resource provider and ad manager come from the caller; everything else is
     * created here. Reordering these statements can pass a still-null field to a constructor,
     * because each later manager is built from fields assigned above it.
     */
    public AppContext(SupMainActivity activity, SupResourceProvider resourceProvider, SupAdManager adManager) {
        logger = new SupLogger();
        utils = new SupUtils(logger);
        supportChatUtils = new SupportChatUtils(logger, utils);
        supUserPreferences = new SupUserPreferences(activity);
        this.resourceProvider = resourceProvider;
        supEnvSettings = new SupEnvSettings(resourceProvider);
        jsInterface = new SupJavascriptInterface(activity, logger);
        soundManager = new SoundManager(activity, jsInterface, logger);
        supAnalytics = new SupAnalytics(
                activity,
                resourceProvider,
                supEnvSettings,
                supUserPreferences,
                logger,
                utils,
                resourceProvider
        );
        supSSOManager = new SupSSOManager(activity, resourceProvider, supAnalytics, supEnvSettings, utils);
        // The billing service is obtained from the activity at this point, using the JavaScript
        // bridge and logger created above.
        supPurchaseManager = new SupPurchaseManager(
                activity,
                activity.createBillingService(jsInterface, logger),
                supAnalytics,
                jsInterface
        );
        supWebViewManager = new SupWebViewManager(
                activity,
                resourceProvider,
                supEnvSettings,
                supAnalytics,
                supPurchaseManager,
                supSSOManager,
                supUserPreferences,
                soundManager,
                jsInterface,
                adManager,
                logger,
                utils
        );
        // Built last because it takes the web view manager, which must already exist.
        supNotificationManager = new SupPushNotificationManager(
                activity,
                resourceProvider,
                supWebViewManager,
                jsInterface,
                supAnalytics
        );
    }

    public SupLogger getLogger() {
        return logger;
    }

    public SupportChatUtils getSupportChatUtils() {
        return supportChatUtils;
    }

    public SupUtils getUtils() {
        return utils;
    }

    public SupUserPreferences getSupUserPreferences() {
        return supUserPreferences;
    }

    public SupResourceProvider getResourceProvider() {
        return resourceProvider;
    }

    public SupEnvSettings getSupEnvSettings() {
        return supEnvSettings;
    }

    public SupJavascriptInterface getJsInterface() {
        return jsInterface;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public SupAnalytics getSupAnalytics() {
        return supAnalytics;
    }

    public SupSSOManager getSupSSOManager() {
        return supSSOManager;
    }

    public SupPurchaseManager getSupPurchaseManager() {
        return supPurchaseManager;
    }

    public SupWebViewManager getSupWebViewManager() {
        return supWebViewManager;
    }

    /**
     * Returns the push notification manager, the last object the constructor builds.
     */
    public SupPushNotificationManager getSupNotificationManager() {
        return supNotificationManager;
    }
}
