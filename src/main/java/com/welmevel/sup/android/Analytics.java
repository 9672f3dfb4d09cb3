/*
 * Sets up the AppsFlyer, TikTok and Firebase trackers and sends app events to them. When consent
 * management is on, AppsFlyer and TikTok wait for onSetsChanged, which starts or stops each one
 * according to the enabled set; otherwise both start during construction. The constructor also
 * gathers device properties into eventParams. logOnboardingEvent merges those properties into each
 * onboarding event and posts them as JSON on a background thread. The registration, login-step,
 * shop and tutorial methods send the same action to several trackers, and the last user action is
 * kept in shared preferences.
 */
package com.welmevel.sup.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import app.text.StringBuilderHelper;

import ads.payload.AppsFlyerTracker;

import app.cache.CacheCallback;
import app.cache.EventLogger;
import app.callback.MultiCallbackHandler;
import app.persistence.TaggedHolder;

import com.appsflyer.AppsFlyerLib;
import com.doradogames.conflictnations.worldwar3.R;
import com.tiktok.TikTokBusinessSdk;
import com.tiktok.appevents.base.EventName;
import com.tiktok.appevents.base.TTBaseEvent;

import app.tracking.AnalyticsTracker;

import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

public final class Analytics implements SetChangeListener {

    public final MainActivity activity;
    public final MultiCallbackHandler appConfig;
    public final SocialLoginSettings configHolder;
    public final AppsFlyerTracker appsFlyerTracker;
    public final AnalyticsTracker firebaseWrapper;
    public final TikTokTracker tikTokTracker;
    public final PreferencesStore prefs;
    public final AppLogger logger;
    public final EventLogger eventLogger;
    public final HashMap eventParams = new HashMap();
    public static TaggedHolder sdkInitializer;

    public Analytics(MainActivity activity, MultiCallbackHandler appConfig, SocialLoginSettings configHolder, PreferencesStore prefs, AppLogger logger, EventLogger eventLogger, MultiCallbackHandler context) {
        this.activity = activity;
        this.appConfig = appConfig;
        this.configHolder = configHolder;
        this.prefs = prefs;
        this.logger = logger;
        this.eventLogger = eventLogger;
        // The OneLink domain comes from the resources of appConfig.target, which must be a
        // MainActivity or the cast fails; the extra context handler is passed to both trackers.
        this.appsFlyerTracker = new AppsFlyerTracker(activity, prefs, ((MainActivity) appConfig.target).getResources().getString(R.string.appsflyer_onelink_custom_domain), logger, eventLogger, context);
        this.firebaseWrapper = new AnalyticsTracker(activity);
        this.tikTokTracker = new TikTokTracker(activity, logger, context);
        // Static, so each new Analytics replaces the holder built by the previous one.
        sdkInitializer = new TaggedHolder(activity, logger, prefs);

        // AppsFlyer setup; tracking only starts right away when no consent is required
        Log.i("cf.a1", "AppsFlyer initialize");
        Context application = appsFlyerTracker.activity.getApplication();
        ConversionListener conversionListener = appsFlyerTracker.conversionListener;
        String customDomain = appsFlyerTracker.customDomain;
        AppsFlyerLib instance = AppsFlyerLib.getInstance();
        // An empty domain leaves the SDK's default OneLink domain in place.
        if (!TextUtils.isEmpty(customDomain)) {
            instance.setOneLinkCustomDomain(customDomain);
        }
        // init must run before the instance is stored and the session listener is registered;
        // other methods treat a null appsFlyerLib as not initialized.
        instance.init(AppsFlyerTracker.devKey, conversionListener, application.getApplicationContext());
        appsFlyerTracker.appsFlyerLib = instance;
        instance.registerSessionReadyListener(new CacheCallback(appsFlyerTracker, 6));
        // With consent management on, start is deferred until onSetsChanged reports an enabled set
        // that matches.
        if (!appConfig.isDidomiEnabled()) {
            appsFlyerTracker.start();
        }

        // TikTok setup; auto start is disabled until tracking is allowed
        String ttAppId = tikTokTracker.appId;
        // With no TikTok app id the SDK is never initialized, though startTikTokTrack below may
        // still be called.
        if (TextUtils.isEmpty(ttAppId)) {
            Log.i("com.welmevel.sup.android.y", "TikTok not enabled for this app");
        } else {
            Log.i("com.welmevel.sup.android.y", "TikTok initialize");
            // Any SDK exception is logged and swallowed, so the rest of the setup still runs.
            try {
                TikTokBusinessSdk.initializeSdk(new TikTokBusinessSdk.TTConfig(activity.getApplicationContext(), tikTokTracker.appSecret)
                        .setAppId(activity.getPackageName()).setTTAppId(ttAppId).disableAutoStart());
            } catch (Exception e) {
                Log.e("com.welmevel.sup.android.y", "TikTok initialize error", e);
            }
        }
        if (!appConfig.isDidomiEnabled()) {
            tikTokTracker.startTikTokTrack();
        }

        // Collect device properties sent along with onboarding events
        String cpuType;
        try {
            String[] abis = Build.SUPPORTED_ABIS;
            // The first ABI is the device's preferred one; an empty array yields "".
            if (abis.length > 0) {
                cpuType = abis[0];
            } else {
                cpuType = "";
            }
        } catch (RuntimeException e) {
            activity.recordException("cpu type is missing", e);
            cpuType = "";
        }
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        // Density times 160 is truncated to int, then widened, so a density of 3.0 is logged as
        // "480.0".
        double densityDpi = (int) (metrics.density * DisplayMetrics.DENSITY_DEFAULT);
        ActivityManager activityManager = (ActivityManager) activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // Without an ActivityManager, memoryInfo keeps its zero fields and both memory properties
        // log "0".
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
        }
        Log.i("com.welmevel.sup.android.i", "MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM");
        logProperty("source", ((MultiCallbackHandler) configHolder.target).getSource());
        // A missing firstOpenTime is logged as "0".
        logProperty("firstOpenTime", StringBuilderHelper.concat(new StringBuilder(), prefs.preferences.getLong("firstOpenTime", 0L), ""));
        SharedPreferences preferences = prefs.preferences;
        NetworkInfo networkInfo = null;
        String uniqueId = preferences.getString("uniqueID", null);
        // The id is generated once and persisted, so later runs reuse the same value.
        if (uniqueId == null) {
            uniqueId = UUID.randomUUID().toString();
            prefs.editor.putString("uniqueID", uniqueId).apply();
        }
        logProperty("blUID", uniqueId);
        logProperty("udid", appConfig.getAndroidId());
        logProperty("manufacturer", Build.MANUFACTURER);
        logProperty("model", Build.MODEL);
        logProperty("brand", Build.BRAND);
        logProperty("hardware", Build.HARDWARE);
        logProperty("cpu", cpuType);
        logProperty("osVersion", Build.VERSION.RELEASE);
        logProperty("osSdkVersion", "" + Build.VERSION.SDK_INT);
        logProperty("resX", "" + widthPixels);
        logProperty("resY", "" + heightPixels);
        logProperty("densityDpi", "" + densityDpi);
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }
        // No connectivity service or no active network both give "not-available".
        logProperty("networkType", networkInfo != null ? networkInfo.getTypeName() : "not-available");
        logProperty("totalMemory", String.valueOf(memoryInfo.totalMem));
        logProperty("availableMemory", String.valueOf(memoryInfo.availMem));
        logProperty("appVersion", EventLogger.asString(MultiCallbackHandler.getBuildConfig().get("VERSION_NAME")));
        Log.i("com.welmevel.sup.android.i", "MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM");
    }

    @Override
    public final void onSetsChanged(Set enabled, Set disabled) {
        // The enabled set alone decides whether AppsFlyer runs; the disabled set is not read.
        boolean containsAppsflyer = enabled.stream().anyMatch(new SdkNamePredicate(0));
        AppsFlyerTracker tracker = appsFlyerTracker;
        if (containsAppsflyer) {
            tracker.start();
        } else {
            Log.i("cf.a1", "AppsFlyer stop");
            // Stopping before init is only logged, and start can still run later.
            if (tracker.appsFlyerLib == null) {
                Log.i("cf.a1", "AppsFlyer not initialized yet");
            } else {
                // The running flag is cleared before the SDK is stopped.
                tracker.running.set(false);
                tracker.appsFlyerLib.stop(true, tracker.activity);
            }
        }
        String message = "Didomi | onConsentUpdate | containsAppsflyer: " + containsAppsflyer;
        Log.d("com.welmevel.sup.android.i", message);
        boolean containsTikTok = enabled.stream().anyMatch(new SdkNamePredicate(1));
        if (containsTikTok) {
            tikTokTracker.startTikTokTrack();
        } else {
            // The stopped flag makes destroy run at most once while the SDK stays initialized;
            // event methods check the same flag before sending.
            if (TikTokBusinessSdk.isInitialized() && !tikTokTracker.stopped) {
                Log.i("com.welmevel.sup.android.y", "TikTok stop");
                tikTokTracker.stopped = true;
                TikTokBusinessSdk.destroy();
            }
        }
        Log.d("com.welmevel.sup.android.i", "Didomi | onConsentUpdate | containsTikTok: " + containsTikTok);
    }

    public final void logOnboardingEvent(String eventName, String eventType) {
        // 172800000 ms = 48 hours
        long threshold = 172800000L;

        // Events are only sent within 48 hours of firstOpenTime; if firstOpenTime was never stored
        // it reads as 0, so every call returns here.
        if (System.currentTimeMillis() > prefs.preferences.getLong("firstOpenTime", 0L) + threshold)
            return;

        // Copy param so we don't change eventParams
        HashMap paramsCopy = new HashMap(eventParams);

        paramsCopy.put("eventName", eventName);
        paramsCopy.put("eventType", eventType);

        // "index" is inserted first and putAll runs after it, so an eventParams entry with the key
        // "index" would replace "ultonboarding".
        HashMap params = new HashMap(Collections.singletonMap("index", "ultonboarding"));
        params.putAll(paramsCopy);
        HashMap apiParams = new HashMap(Collections.singletonMap("logFormat", "elasticEntry"));

        // The whole event is serialized into a single "json" field beside "logFormat".
        String str = EventLogger.toJson(params);
        apiParams.put("json", str);

        EventLogger requestLogger = activity.appContext.eventLogger;
        // The request runs on its own thread, so the caller never waits on the network.
        ApiRequestRunnable request = new ApiRequestRunnable(requestLogger, activity);
        request.action = "log";
        request.client = apiParams;
        (new Thread((Runnable) request)).start();
    }

    /**
     * Each property is logged and stored; a repeated key overwrites the earlier value.
     */
    public final void logProperty(String property, String value) {
        Log.i("com.welmevel.sup.android.i", property + ": " + value);
        eventParams.put(property, value);
    }

    /**
     * What the user did last: "open", "close" or why the game's renderer went away. The next start
     * reads it back as the last action of the previous session.
     */
    public final void setLastUserAction(String action) {
        // apply writes in the background, so a value set just before the process dies may be lost.
        prefs.editor.putString("lastUserAction", action).apply();
    }

    public final String getLastUserAction() {
        // Returns "" when no action has been saved yet.
        return prefs.preferences.getString("lastUserAction", "");
    }

    /**
     * The last user actions that tell why the game's renderer went away.
     */
    public static final class UserAction {
        public static final String CRASH_WEBVIEW_INTERNAL = "crash_webview_internal_error";
        public static final String CRASH_WEBVIEW_OVERMEMORY = "crash_webview_over_memory_usage";

        private UserAction() {
        }
    }

    /**
     * A null method still sends every event, just without the method property.
     */
    public final void logRegistration(String method) {
        logOnboardingEvent("appRegistration", "onboardRegister");

        HashMap appsFlyerEvent = new HashMap();
        if (method != null) appsFlyerEvent.put("af_registration_method", method);
        appsFlyerTracker.trackEvent("af_complete_registration", appsFlyerEvent);

        // Both TikTok event methods build the event even when it is not sent.
        TTBaseEvent.Builder builder = TTBaseEvent.newBuilder(EventName.REGISTRATION.toString());
        if (method != null) builder.addProperty("registration_method", method);
        TTBaseEvent tikTokEvent = builder.build();
        if (TikTokBusinessSdk.isInitialized() && !tikTokTracker.stopped) {
            TikTokBusinessSdk.trackTTEvent(tikTokEvent);
        } else {
            Log.i("com.welmevel.sup.android.y", "TikTok not initialized yet");
        }

        Bundle bundle = new Bundle();
        if (method != null) bundle.putString("method", method);
        // Firebase receives this under the name "sign_up", with no consent or initialization
        // check.
        firebaseWrapper.firebaseAnalytics.logEvent("sign_up", bundle);
    }

    public final void trackLogin(String method, String step) {
        String requireLowercase = "appSSOStep";
        // The first letters are upper-cased, so method "google" and step "start" give
        // "appSSOGoogleStart"; an empty method or step makes substring throw.
        String ssoStepMethod = method.substring(0, 1).toUpperCase() + method.substring(1);
        String ssoStepStep = step.substring(0, 1).toUpperCase() + step.substring(1);

        logOnboardingEvent(requireLowercase + ssoStepMethod + ssoStepStep, "onboardRegister");

        HashMap event = new HashMap();
        event.put("reg_step", step);
        event.put("reg_method", method);
        appsFlyerTracker.trackEvent("bl_reg_step", event);
    }

    public final void openShop() {
        logOnboardingEvent("appOpenShop", "shop");
        AppsFlyerTracker tracker = appsFlyerTracker;
        // The onboarding event has already been logged, so only the AppsFlyer event is skipped
        // when the SDK is missing.
        if (tracker.appsFlyerLib == null) {
            Log.i("cf.a1", "AppsFlyer not initialized yet");
            return;
        }
        HashMap<String, Object> event = new HashMap<>();
        // Calls the SDK directly with an empty parameter map instead of going through trackEvent.
        tracker.appsFlyerLib.logEvent(tracker.activity.getApplicationContext(), "bl_shop_open", event);
    }

    public final void tutorialCompletion(String prop) {
        // Tutorial completion goes only to AppsFlyer and TikTok, not to the onboarding log or
        // Firebase.
        HashMap appsFlyerEvent = new HashMap();
        appsFlyerEvent.put("af_tutorial_id", prop);
        appsFlyerTracker.trackEvent("af_tutorial_completion", appsFlyerEvent);
        TTBaseEvent tikTokEvent = TTBaseEvent.newBuilder(EventName.COMPLETE_TUTORIAL.toString()).addProperty("tutorial_id", prop).build();
        if (TikTokBusinessSdk.isInitialized() && !tikTokTracker.stopped) {
            TikTokBusinessSdk.trackTTEvent(tikTokEvent);
            return;
        }
        Log.i("com.welmevel.sup.android.y", "TikTok not initialized yet");
    }
}
