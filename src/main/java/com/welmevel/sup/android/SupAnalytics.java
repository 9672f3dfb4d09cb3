/*
 * Gathers device and install details once at construction into a shared string map and forwards
 * app events to attribution and analytics back ends. Most log methods pass through to the
 * AppsFlyer wrapper, some also to Firebase. Registration, purchase and shop events also produce an
 * onboarding entry that copies the device map and is posted as JSON to the "log" API request.
 * Onboarding entries stop two days after the stored first-open time. Activity lifecycle callbacks
 * record the last action, open or close, in a crash logger.
 */
package com.welmevel.sup.android;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.welmevel.sup.android.util.SupCrashLogger;

import java.util.HashMap;
import java.util.Map;

public class SupAnalytics {

    private static final String DEBUG_TAG = SupAnalytics.class.getName();

    /**
     * Two days in milliseconds: 2*24*60*60*1000 = 172,800,000, which still fits in an int.
     */
    private static final Integer MAX_ONBOARD_LOG_TIME_MILLIS = 2 * 24 * 60 * 60 * 1000;

    /**
     * Static, so each new SupAnalytics replaces the crash logger seen through every instance.
     */
    private static SupCrashLogger crashLogger;
    private final Map<String, String> analyticsData = new HashMap<>();
    private final SupMainActivity activity;
    private final SupResourceProvider supResourceProvider;
    private final SupEnvSettings supEnvSettings;
    private final SupUserPreferences supUserPreferences;
    private final SupLogger logger;
    private final SupUtils utils;
    private final SupResourceProvider resourceProvider;
    private final SupAppsFlyer supAppsFlyer;
    private final SupFirebaseAnalytics supFirebaseAnalytics;

    /**
     * The AppsFlyer and Firebase wrappers and the crash logger are created before
     * collectDeviceInfo runs, so the analytics map is filled by the time construction returns.
     */
    public SupAnalytics(SupMainActivity activity, SupResourceProvider supResourceProvider, SupEnvSettings supEnvSettings,
                        SupUserPreferences supUserPreferences, SupLogger logger,
                        SupUtils utils, SupResourceProvider resourceProvider) {
        this.activity = activity;
        this.supResourceProvider = supResourceProvider;
        this.supEnvSettings = supEnvSettings;
        this.supUserPreferences = supUserPreferences;
        this.logger = logger;
        this.utils = utils;
        this.resourceProvider = resourceProvider;

        supAppsFlyer = new SupAppsFlyer(
                activity,
                supUserPreferences,
                supResourceProvider.getAppsflyerOnelinkCustomDomain(),
                logger,
                utils,
                resourceProvider
        );
        supFirebaseAnalytics = new SupFirebaseAnalytics(activity);

        crashLogger = new SupCrashLogger(supUserPreferences);

        collectDeviceInfo();
    }

    public SupCrashLogger getCrashLogger() {
        return crashLogger;
    }

    /**
     * Returns the live map, not a copy; changes made by callers show up in later onboarding
     * entries.
     */
    public Map<String, String> getAnalyticsData() {
        return analyticsData;
    }

    private void collectDeviceInfo() {
        // Stays empty when the device reports no ABIs or reading them throws; the exception is
        // recorded through the activity instead of stopping construction.
        String cpuType = "";
        try {
            if (Build.SUPPORTED_ABIS.length > 0)
                cpuType = Build.SUPPORTED_ABIS[0];
        } catch (RuntimeException re) {
            activity.recordException("cpu type is missing", re);
        }

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int resX = dm.widthPixels;
        int resY = dm.heightPixels;
        // Scales the density factor to dots per inch and truncates; density 2.625 gives 420,
        // reported as "420.0" because the variable is a double.
        double densityDpi = (int) (dm.density * 160f);

        ActivityManager activityManager = (ActivityManager) activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // Without an activity manager the memory info stays as constructed, and its values are
        // still reported below.
        if (activityManager != null) {
            activityManager.getMemoryInfo(mi);
        }

        logger.i(DEBUG_TAG, "MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM");

        putAnalyticsData("source", supEnvSettings.getSource());
        putAnalyticsData("firstOpenTime", "" + supUserPreferences.getFirstOpenTime());
        putAnalyticsData("blUID", supUserPreferences.getBLUniqueID());
        putAnalyticsData("manufacturer", Build.MANUFACTURER);
        putAnalyticsData("model", Build.MODEL);
        putAnalyticsData("brand", Build.BRAND);
        putAnalyticsData("hardware", Build.HARDWARE);
        putAnalyticsData("cpu", cpuType);
        putAnalyticsData("osVersion", Build.VERSION.RELEASE);
        putAnalyticsData("osSdkVersion", "" + Build.VERSION.SDK_INT);
        putAnalyticsData("resX", "" + resX);
        putAnalyticsData("resY", "" + resY);
        putAnalyticsData("densityDpi", "" + densityDpi);
        putAnalyticsData("networkType", utils.getActiveNetworkType(activity));
        putAnalyticsData("totalMemory", String.valueOf(mi.totalMem));
        putAnalyticsData("availableMemory", String.valueOf(mi.availMem));
        putAnalyticsData("appVersion", utils.stringValueOf(supResourceProvider.getBuildConfig().get("VERSION_NAME")));

        logger.i(DEBUG_TAG, "MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM");
    }

    /**
     * Logs each pair as it is stored; a repeated key overwrites the earlier value.
     */
    private void putAnalyticsData(String key, String value) {
        logger.i(DEBUG_TAG, key + ": " + value);
        analyticsData.put(key, value);
    }

    public void logEvent(String eventName, Map<String, Object> eventValue) {
        supAppsFlyer.logEvent(eventName, eventValue);
    }

    public void logEvent(String eventName, Bundle extras) {
        supAppsFlyer.logEvent(eventName, extras);
    }

    public void logPredictionEvent(String name) {
        supAppsFlyer.logEvent(name);
        supFirebaseAnalytics.logEvent(name);
    }

    public void logRegistrationStep(String method, String step) {
        // Capitalises the first letter of each part: method "google" and step "start" give
        // "appSSOStepGoogleStart". An empty or null part makes this line throw.
        String methodSuffix = method.substring(0, 1).toUpperCase() + method.substring(1);
        String stepSuffix = step.substring(0, 1).toUpperCase() + step.substring(1);
        String event = "appSSOStep" + methodSuffix + stepSuffix;
        logOnboardingEvent(event, "onboardRegister");
        supAppsFlyer.logRegistrationStep(method, step);
    }

    public void logRegistration(String method) {
        logOnboardingEvent("appRegistration", "onboardRegister");
        supAppsFlyer.logRegistration(method);
        supFirebaseAnalytics.logRegistration(method);
    }

    public void logPurchase(float localizedPrice, String currency, String sku) {
        logOnboardingEvent("appPurchase", "shop");
        supAppsFlyer.logPurchase(localizedPrice, currency, sku);
    }

    public void logTutorialEvent(String event) {
        supAppsFlyer.logTutorialEvent(event);
    }

    public void logPNOpening(String pnType) {
        supAppsFlyer.logPNOpening(pnType);
    }

    public void logShopOpen() {
        logOnboardingEvent("appOpenShop", "shop");
        supAppsFlyer.logEvent("bl_shop_open");
    }

    public void logOnboardingEvent(String eventName, String eventType) {
        // Skips the entry once more than 172,800,000 ms have passed since first open; a call three
        // days after first open returns here.
        if (System.currentTimeMillis() > supUserPreferences.getFirstOpenTime() + MAX_ONBOARD_LOG_TIME_MILLIS) {
            return;
        }
        // Copies the device map so the per-event keys below never leak into analyticsData; they
        // also override any same-named device keys.
        Map<String, String> eventData = new HashMap<String, String>(analyticsData);
        eventData.put("eventName", eventName);
        eventData.put("eventType", eventType);
        logElasticEntry("ultonboarding", eventData);
    }

    public void logElasticEntry(String indexName, Map<String, String> data) {
        Map<String, String> elasticEntry = new HashMap<>();
        // Put first, so a key "index" inside data replaces it. Null data sends an entry holding
        // only the index.
        elasticEntry.put("index", indexName);
        if (data != null) {
            for (String key : data.keySet()) {
                elasticEntry.put(key, data.get(key));
            }
        }
        Map<String, String> params = new HashMap<>();
        params.put("logFormat", "elasticEntry");
        // Reaches utils through activity.appContext rather than the utils field, so this needs the
        // activity's appContext to be assigned.
        params.put("json", activity.appContext.getUtils().mapToJsonString(elasticEntry));
        activity.appContext.getUtils().sendApiRequest(activity, "log", params);
    }

    public void setUserData(UserData userData) {
        supFirebaseAnalytics.setUserData(userData);
    }

    public void logOpenAction() {
        getCrashLogger().saveLastAction("open");
    }

    public void logCloseAction() {
        getCrashLogger().saveLastAction("close");
    }

    /**
     * onStart and onResume save "open"; onPause, onStop and onDestroy save "close", so the crash
     * logger keeps the latest lifecycle direction.
     */
    public void onStart() {
        logOpenAction();
    }

    public void onResume() {
        logOpenAction();
    }

    public void onPause() {
        logCloseAction();
    }

    public void onStop() {
        logCloseAction();
    }

    public void onDestroy() {
        logCloseAction();
    }
}
