/*
 * Wraps the AppsFlyer SDK: the constructor sets the dev key, then initialises and starts the
 * shared SDK instance with a conversion listener, and the log methods build value maps and send
 * named events through it. The listener stores string-valued conversion data in a public static
 * map that stays null until the first successful callback. Purchase logging also keeps a running
 * purchase count in user preferences and sends extra events on the first, third and tenth
 * purchase.
 */
package com.welmevel.sup.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SupAppsFlyer {
    private static final String DEBUG_TAG = SupAppsFlyer.class.getName();

    /**
     * Static because createAppsFlyerLib is static and reads it; the constructor must set it before
     * that call.
     */
    private static String AF_DEV_KEY;

    public static Map<String, String> conversionData;

    private final Activity activity;
    private final SupUserPreferences supUserPreferences;
    private final SupLogger logger;
    private final SupUtils utils;
    private final SupResourceProvider resourceProvider;
    private final AppsFlyerLib appsFlyerLib;

    /**
     * A field initialiser, so the listener already exists when the constructor body passes it to
     * the SDK.
     */
    AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
        @Override
        public void onConversionDataSuccess(Map<String, Object> conversionDataMap) {
            // delete previous data if new one arrives
            conversionData = new HashMap<>();
            // Only String values are kept; a map such as {campaign="x", first=true} yields just
            // campaign.
            for (Map.Entry<String, Object> entry : conversionDataMap.entrySet()) {
                if (entry.getValue() instanceof String) {
                    conversionData.put(entry.getKey(), entry.getValue().toString());
                }
            }

            // Prints the filtered map, not the raw callback data.
            utils.printMap(conversionData, DEBUG_TAG + " onConversionDataSuccess");
        }

        @Override
        public void onConversionDataFail(String errorMessage) {
            logger.i(DEBUG_TAG, "onConversionDataFail: " + errorMessage);
        }

        @Override
        public void onAppOpenAttribution(Map<String, String> conversionDataMap) {
            utils.printMap(conversionDataMap, DEBUG_TAG + " onAppOpenAttribution");
        }

        @Override
        public void onAttributionFailure(String errorMessage) {
            logger.i(DEBUG_TAG, "onAttributionFailure: " + errorMessage);
        }
    };

    SupAppsFlyer(Activity activity, SupUserPreferences supUserPreferences, String customOneLinkDomain,
                        SupLogger supLogger, SupUtils supUtils, SupResourceProvider supResourceProvider){
        this.activity = activity;
        this.supUserPreferences = supUserPreferences;
        this.logger = supLogger;
        this.utils = supUtils;
        this.resourceProvider = supResourceProvider;

        AF_DEV_KEY = resourceProvider.getAppsflyerDevKey();
        appsFlyerLib = createAppsFlyerLib(activity.getApplication(), conversionDataListener, customOneLinkDomain);
    }

    /**
     * Uses the SDK's process-wide instance; the custom domain, when non-empty, is applied before
     * init and start.
     */
    private static AppsFlyerLib createAppsFlyerLib(Application application, AppsFlyerConversionListener listener, String customOneLinkDomain) {
        AppsFlyerLib appsFlyerLib = AppsFlyerLib.getInstance();

        if (!Strings.isNullOrEmpty(customOneLinkDomain)) {
            appsFlyerLib.setOneLinkCustomDomain(customOneLinkDomain);
        }

        appsFlyerLib.init(AF_DEV_KEY, listener, application.getApplicationContext());
        appsFlyerLib.start(application);
        return appsFlyerLib;
    }

    public void logEvent(String eventName) {
        Map<String, Object> eventValues = new HashMap<>();
        appsFlyerLib.logEvent(activity.getApplicationContext(), eventName, eventValues);
    }

    public void logEvent(String eventName, Map<String, Object> eventValue) {
        appsFlyerLib.logEvent(activity.getApplicationContext(), eventName, eventValue);
    }

    /**
     * Copies every bundle entry into a map because the SDK call takes a map; a null bundle throws
     * at keySet.
     */
    public void logEvent(String eventName, Bundle extras) {
        Set<String> keys = extras.keySet();
        Map<String, Object> eventValue = new HashMap<>();
        for (String key : keys) {
            eventValue.put(key, extras.get(key));
        }
        appsFlyerLib.logEvent(activity.getApplicationContext(), eventName, eventValue);
    }

    public void logRegistration(String method) {
        Map<String, Object> eventValues = new HashMap<>();
        // A null method omits the key rather than sending a null value.
        if (method != null) {
            eventValues.put("af_registration_method", method);
        }
        logEvent("af_complete_registration", eventValues);
    }

    public void logRegistrationStep(String method, String step) {
        Map<String, Object> eventValues = new HashMap<>();
        eventValues.put("reg_step", step);
        eventValues.put("reg_method", method);
        logEvent("bl_reg_step", eventValues);
    }

    public void logPurchase(float localizedPrice, String currency, String sku) {
        Map<String, Object> eventValues = new HashMap<>();
        eventValues.put("af_revenue", localizedPrice);
        eventValues.put("af_currency", currency);
        eventValues.put("af_content_id", sku);
        // Runs before the purchase event, so any milestone event is sent first.
        logPurchaseCount(sku, localizedPrice);
        logEvent("af_purchase", eventValues);
    }

    private void logPurchaseCount(String sku, float localizedPrice) {
        Map<String, Object> eventValues = new HashMap<>();
        eventValues.put("af_content_id", sku);
        eventValues.put("af_price", localizedPrice);

        // Reads the stored count and adds this purchase: stored 2 becomes 3 and sends
        // bl_third_purchase. Counts other than 1, 3 and 10 send nothing extra.
        int purchaseCount = supUserPreferences.getPurchaseCount();
        purchaseCount++;

        switch (purchaseCount) {
            case 1:
                logEvent("bl_first_purchase", eventValues);
                break;
            case 3:
                logEvent("bl_third_purchase", eventValues);
                break;
            case 10:
                logEvent("bl_tenth_purchase", eventValues);
                break;
        }

        // Saved on every call, milestone or not, so the next purchase continues from here.
        supUserPreferences.setPurchaseCount(purchaseCount);
    }

    public void logTutorialEvent(String tutorialId) {
        Map<String, Object> eventValues = new HashMap<String, Object>();
        eventValues.put("af_tutorial_id", tutorialId);
        logEvent("af_tutorial_completion", eventValues);
    }

    public void logPNOpening(String pnType) {
        Map<String, Object> eventValues = new HashMap<>();
        // Null becomes an empty string so the event always carries a type key.
        eventValues.put("type", pnType == null ? "" : pnType);
        logEvent("af_opened_from_push_notification", eventValues);
    }
}
