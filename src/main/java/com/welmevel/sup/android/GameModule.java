/*
 * Builds and drives the game's main WebView and a second WebView used as an offline page.
 * initWebView must run first, because it creates the JavaScript interface, the action queue, the
 * WebView, the asset cache and the client, and then starts injectCookies with a UserDataCallback;
 * if injecting throws, it calls loadGameUrl directly. loadGameUrl assembles the URL from the
 * activity's base URL, extraParams and the parameters kept by setGameParams, and counts loads in
 * preferences. Until initWebView has run, webView and jsInterface stay null, so loadGameUrl does
 * nothing and loadOfflinePage would register a null interface. Consent changes are written to the
 * page's localStorage through the bridge and then announced to the page.
 */
package com.welmevel.sup.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.ads.AdManager;

import app.audio.MediaManager;

import app.cache.EventLogger;

import app.callback.MultiCallbackHandler;

import com.appsflyer.AppsFlyerLib;
import com.welmevel.sup.android.actionqueue.SupNativeActionQueue;
import com.doradogames.conflictnations.worldwar3.R;
import com.google.common.net.UrlEscapers;
import com.google.gson.Gson;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ads.payload.AppsFlyerTracker;

import app.persistence.PreferenceStore;

public final class GameModule implements SetChangeListener {
    public final MainActivity activity;
    public final MultiCallbackHandler appConfig;
    public final SocialLoginSettings socialLoginSettings;
    public final Analytics analytics;
    public final PurchaseHandler purchaseHandler;
    public final GoogleSignInHelper signInHelper;
    public final PreferencesStore preferences;
    public final MediaManager soundManager;
    public final WebViewBridge bridge;
    public final AdManager adManager;
    public final AppLogger logger;
    public final EventLogger stringUtils;
    public final PreferenceStore eventTracker;
    /**
     * Stays null until initWebView runs; loadGameUrl checks it before doing anything.
     */
    public WebView webView;
    /**
     * Created in initWebView and registered on both the main and the offline WebView under the
     * same name.
     */
    public SupAndroidInterface jsInterface;
    public com.facebook.internal.d_2 networkReceiver;
    public AssetCache assetCache;
    public boolean connected;
    public View splashScreen;
    public SupNativeActionQueue actionQueue;
    /**
     * Created on the first loadOfflinePage call and reused by later calls.
     */
    public android.webkit.WebView offlineWebView = null;

    /**
     * Appended after an "&" in loadGameUrl, so the empty default leaves a trailing "&" on the base
     * URL.
     */
    public String extraParams = "";
    /**
     * Holds either "" or "&gameID=<id>", as built by setGameParams.
     */
    public String gameIdParam = "";
    public String extraUrlParam = "";
    public String pendingUrl = "";
    public boolean firstLoad = true;

    public static final int NO_FLAGS = 0;
    public final Gson gson = new Gson();
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public GameModule(
            MainActivity activity,
            MultiCallbackHandler appConfig,
            SocialLoginSettings socialLoginSettings,
            Analytics analytics,
            PurchaseHandler purchaseHandler,
            GoogleSignInHelper signInHelper,
            PreferencesStore preferences,
            MediaManager soundManager,
            WebViewBridge bridge,
            AdManager adManager,
            AppLogger logger,
            EventLogger stringUtils,
            PreferenceStore eventTracker) {
        this.activity = activity;
        this.appConfig = appConfig;
        this.socialLoginSettings = socialLoginSettings;
        this.analytics = analytics;
        this.purchaseHandler = purchaseHandler;
        this.signInHelper = signInHelper;
        this.preferences = preferences;
        this.soundManager = soundManager;
        this.bridge = bridge;
        this.adManager = adManager;
        this.logger = logger;
        this.stringUtils = stringUtils;
        this.eventTracker = eventTracker;
    }

    @Override
    public final void onSetsChanged(Set enabledVendorConsentIds, Set enabledPurposeIds) {
        logger.d("com.welmevel.sup.android.j0", "onConsentUpdate: " + enabledVendorConsentIds + " " + enabledPurposeIds);
        HashMap<String, Object> localStorage = new HashMap<>();
        localStorage.put("enabledVendorConsentIds", enabledVendorConsentIds);
        localStorage.put("enabledPurposeIds", enabledPurposeIds);

        HashMap<String, String> localStorageMap = new HashMap<>();
        localStorageMap.put("nativeDidomiConsentData", gson.toJson(localStorage));
        bridge.setLocalStorage(localStorageMap);

        bridge.callNativeAppInterface(
                "onDidomiConsentUpdate",
                null,
                null);
    }

    /**
     * Each build-config value passes through asString, so the map holds only strings for the page.
     */
    public final HashMap<String, String> collectAppInfo() {
        HashMap<String, String> appInfo = new HashMap<>();
        var buildConfig = appConfig.getBuildConfig();
        appInfo.put(
                "VERSION_CODE",
                stringUtils.asString(buildConfig.get("VERSION_CODE")));
        appInfo.put(
                "VERSION_NAME",
                stringUtils.asString(buildConfig.get("VERSION_NAME")));
        appInfo.put(
                "APPLICATION_ID",
                stringUtils.asString(buildConfig.get("APPLICATION_ID")));
        appInfo.put(
                "BUILD_TYPE", stringUtils.asString(buildConfig.get("BUILD_TYPE")));
        appInfo.put(
                "welmevelAppLevel", stringUtils.asString(buildConfig.get("welmevelAppLevel")));
        appInfo.put("DEBUG", stringUtils.asString(buildConfig.get("DEBUG")));
        appInfo.put("FLAVOR", stringUtils.asString(buildConfig.get("FLAVOR")));
        // Falls back to "" when no GAID has been stored in preferences.
        appInfo.put("googleAdvertisingID", preferences.preferences.getString("GAID", ""));
        appInfo.put(
                "appsflyerID",
                AppsFlyerLib.getInstance().getAppsFlyerUID(activity.getApplicationContext()));
        appInfo.put("appsflyerConversionData", gson.toJson(AppsFlyerTracker.conversionData));
        appInfo.put("supAnalyticsData", gson.toJson(analytics.eventParams));
        // The field is cast to String, so any other type stored there throws ClassCastException.
        appInfo.put("lastActionOnLastSession", (String) analytics.sdkInitializer.second);
        appInfo.put("udid", appConfig.getAndroidId());
        // the crash reason is reported only once
        String lastNativeCrashReason = (String) Analytics.sdkInitializer.third;
        Analytics.sdkInitializer.third = "";
        appInfo.put(
                "lastNativeCrashReason",
                lastNativeCrashReason);
        logger.d("com.welmevel.sup.android.j0", "googleAdvertisingID: " + preferences.preferences.getString("GAID", ""));
        logger.d("com.welmevel.sup.android.j0", "appsflyerID: " + appInfo.get("appsflyerID"));
        return appInfo;
    }

    /**
     * Returns true only when an active network reports the internet capability; a missing service,
     * no active network or null capabilities all give false.
     */
    public final boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager)
                        activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities networkCapabilities =
                    connectivityManager.getNetworkCapabilities(network);
            return (networkCapabilities != null
                    && networkCapabilities.hasCapability(
                            NetworkCapabilities.NET_CAPABILITY_INTERNET));
        }
        return false;
    }

    public final void loadOfflinePage(String offlineUrl) {
        // Checked again inside the lock so two callers cannot both create the view; the view is
        // added to wrapperLayout once, and later calls only reconfigure and reload it.
        if (offlineWebView == null) {
            synchronized (this) {
                if (offlineWebView == null) {
                    offlineWebView = new android.webkit.WebView(activity);
                    FrameLayout.LayoutParams params =
                            new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT);
                    offlineWebView.setLayoutParams(params);
                    FrameLayout wrapperLayout = ((MainActivity) appConfig.target).findViewById(R.id.wrapperLayout);
                    wrapperLayout.addView(offlineWebView);
                    offlineWebView.setVisibility(View.VISIBLE);
                }
            }
        }
        logger.d("com.welmevel.sup.android.j0", "initializeOfflinePage with url: " + offlineUrl);
        // JavaScript, the client and the interface are set again on every call, including when the
        // view is reused.
        var webSettings = offlineWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        var webViewClient =
                new RenderGoneWebViewClient(this, offlineUrl);
        offlineWebView.setWebViewClient(webViewClient);

        offlineWebView.addJavascriptInterface(
                jsInterface,
                "SupAndroidInterface");
        offlineWebView.loadUrl(offlineUrl);
        offlineWebView.setVisibility(View.VISIBLE);
    }

    /**
     * Build the URL from the base URL, extra parameters, and game ID, then load it
     */
    public final void loadGameUrl() {
        // Before initWebView has created the view this method returns without loading anything.
        if (webView != null) {
            AppsFlyerTracker appsFlyerTracker = analytics.appsFlyerTracker;

            // load the last attempted game unless the last session ended with "close".
            boolean isClose = analytics.sdkInitializer.second.equals("close");
            if (!isClose) {
                String lastAttemptedGameID = preferences.preferences.getString("lastAttemptedGameID", "");
                setGameParams(lastAttemptedGameID, null);
                preferences.editor.putString("lastAttemptedGameID", "").apply();
            }

            // For example, a base ending in "index.php?x=1", extraParams "a=b" and gameIdParam
            // "&gameID=7" give a URL ending in "play.php?x=1&a=b&gameID=7".
            String url = activity.getBaseURL() + "&" + extraParams;

            if (!gameIdParam.isEmpty()) {
                // String.replace changes every "index.php" in the URL, not only the first one.
                url = url.replace("index.php", "play.php") + gameIdParam;
            }
            url = url + extraUrlParam;

            logger.i("com.welmevel.sup.android.j0", "load Url >>>> " + url);

            // The first load sends the first-load event and the second load sends the second-load
            // event; later loads send nothing, but the stored count still rises on every call.
            int urlLoadCount = preferences.preferences.getInt(PREF_URL_LOAD_COUNT, 0);
            if (urlLoadCount == 0) {
                HashMap<String, Object> eventMap = new HashMap<>();
                eventMap.put("url", url);
                appsFlyerTracker.trackEvent(firebaseLogBlFirstUrlLoad, eventMap);
            } else if (urlLoadCount == 1) {
                HashMap<String, Object> eventMap = new HashMap<>();
                eventMap.put("url", url);
                appsFlyerTracker.trackEvent(firebaseLogBlSecondUrlLoad, eventMap);
            }
            urlLoadCount++;
            preferences.editor.putInt(PREF_URL_LOAD_COUNT, urlLoadCount).apply();
            webView.loadUrl(url);
        }
    }

    /**
     * @param callback invoked once the analytics cookie has been set
     */
    public final void injectCookies(UserDataCallback callback) {
        String sup_analytics =
                stringUtils.toJson(analytics.eventParams);

        // The JSON is escaped as a form parameter so it can sit inside a cookie value.
        sup_analytics = UrlEscapers.urlFormParameterEscaper().escape(sup_analytics);

        String baseUrl = activity.getBaseURL();
        // Widens the cookie domain: a two-label host "a.b" becomes ".a.b", and a three-label host
        // "w.a.b" becomes ".a.b" because the substring drops the first label but keeps its dot;
        // other label counts and malformed URLs leave baseUrl unchanged.
        if (!TextUtils.isEmpty(baseUrl)) {
            try {
                URL url = new URL(baseUrl);
                String host = url.getHost();
                String[] h_parts = host.split("\\.");
                if (h_parts.length == 2) {
                    baseUrl = baseUrl.replaceFirst(host, "." + host);
                } else if (h_parts.length == 3) {
                    baseUrl = baseUrl.replaceFirst(host, host.substring(h_parts[0].length()));
                }
            } catch (MalformedURLException ignored) {
            }
        }

        CookieManager instance = CookieManager.getInstance();

        var appBuildConfig = appConfig.getBuildConfig();

        // All five cookies are set on the same, possibly widened, baseUrl.
        instance.setCookie(baseUrl, "source=" + appConfig.getSource());
        instance.setCookie(baseUrl, "udid=" + appConfig.getAndroidId());
        instance.setCookie(
                baseUrl,
                "app_publisher_id="
                        + ((MainActivity) appConfig.target).getResources()
                                .getString(
                                        R.string
                                                .publisher_id));
        instance.setCookie(
                baseUrl, "app_bundle_id=" + stringUtils.asString(appBuildConfig.get("APPLICATION_ID")));
        // The callback is attached only to this last cookie.
        instance.setCookie(baseUrl, "sup_analytics=" + sup_analytics, callback);
    }

    public final void setGameParams(String pendingGameId, String extraUrlParam) {
        // A null or empty ID gives "", while "7" gives "&gameID=7"; a null extra parameter gives
        // "".
        this.gameIdParam = TextUtils.isEmpty(pendingGameId) ? "" : "&gameID=" + pendingGameId;
        this.extraUrlParam = (extraUrlParam == null ? "" : extraUrlParam);
    }

    /**
     * Initializes the WebView component including JavaScript interface, WebViewClient, and
     * WebChromeClient.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public final void initWebView() {

        MainActivity mainActivity = (MainActivity) appConfig.target;

        var buildConfig = appConfig.getBuildConfig();
        // check if we are local
        String appLevelString = "welmevelAppLevel";

        String welmevelAppLevel = stringUtils.asString(buildConfig.get(appLevelString));
        // A build counts as local when DEBUG is true or its app level is "alpha" or "local"; this
        // turns on contents debugging and the console chrome client.
        boolean isLocal =
                Boolean.TRUE.equals(buildConfig.get("DEBUG"))
                        || "alpha".equals(welmevelAppLevel)
                        || "local".equals(welmevelAppLevel);
        // Check if the device is connected to the internet
        this.connected = isNetworkAvailable();

        this.splashScreen = mainActivity.findViewById(R.id.splash_screen);

        // The two runnables differ only in their int argument, 0 or 1, and become the interface's
        // last two arguments.
        WebViewStateRunnable gameLoaded =
                new WebViewStateRunnable(
                        this, 0);
        WebViewStateRunnable gameLoadedFailed =
                new WebViewStateRunnable(
                        this, 1);

        // first create interface for java scripts
        jsInterface =
                new SupAndroidInterface(
                        activity,
                        purchaseHandler,
                        bridge,
                        analytics,
                        preferences,
                        soundManager,
                        adManager,
                        gameLoaded,
                        gameLoadedFailed);

        // Created after jsInterface because the queue receives it.
        actionQueue = new SupNativeActionQueue(activity, jsInterface, bridge, stringUtils);
        // Create a WebView instance
        webView = new WebView(activity);
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);

        webView.setLayoutParams(params);
        webView.setPadding(0, 0, 0, 0);
        webView.setVisibility(View.VISIBLE);
        FrameLayout wrapperLayout = mainActivity.findViewById(R.id.wrapperLayout);

        wrapperLayout.addView(webView);
        // The bridge is given this view so that its later calls, such as setLocalStorage and
        // callNativeAppInterface, go to the main page.
        bridge.webView = webView;

        // Debugging for the WebView only in local builds
        WebView.setWebContentsDebuggingEnabled(isLocal);

        // Get the WebSettings for the WebView
        WebSettings webSettings = webView.getSettings();

        // Enable JavaScript for the WebView
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // A fixed 100 percent text zoom keeps the system font size from rescaling the page text.
        webSettings.setTextZoom(100);
        webSettings.setDisplayZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Lets the page start media without a user tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webSettings.setUseWideViewPort(true);

        // The tokens are appended to the WebView's default user agent rather than replacing it.
        // For example: "<default> WelmevelNativeApp/<source> WelmevelNativeAppBuildNumber/<code>
        // WelmevelNativeAppVersion/<name> WelmevelNativeAppOsSdk/34 …".
        StringBuilder btr_user_agent = new StringBuilder();
        btr_user_agent.append("WelmevelNativeApp/");
        btr_user_agent.append(((MultiCallbackHandler) socialLoginSettings.target).getSource());
        btr_user_agent.append(" WelmevelNativeAppBuildNumber/");
        btr_user_agent.append(buildConfig.get("VERSION_CODE"));
        btr_user_agent.append(" WelmevelNativeAppVersion/");
        btr_user_agent.append(buildConfig.get("VERSION_NAME"));
        btr_user_agent.append(" WelmevelNativeAppOsSdk/");
        btr_user_agent.append(Build.VERSION.SDK_INT);
        btr_user_agent.append(" WelmevelTitleId/");
        btr_user_agent.append(mainActivity.getString(R.string.title_id));
        btr_user_agent.append(" WelmevelUDID/");
        btr_user_agent.append(appConfig.getAndroidId());

        // The custom tokens are appended after a space to the WebView's default user agent.
        webSettings.setUserAgentString(
                webView.getSettings().getUserAgentString() + " " + btr_user_agent);

        // The asset cache is built before the WebViewClient because the client receives it.
        assetCache =
                new AssetCache(
                        activity, appConfig, preferences, logger, stringUtils);

        // Set custom WebViewClient and WebChromeClient
        webView.setWebViewClient(
                new MainWebViewClient(
                        activity,
                        assetCache,
                        socialLoginSettings,
                        this,
                        signInHelper,
                        analytics,
                        soundManager,
                        logger,
                        stringUtils));
        if (isLocal) {
            webView.setWebChromeClient(
                    new ConsoleLogChromeClient(this));
        }
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Add a JavaScript interface to the WebView
        webView.addJavascriptInterface(
                jsInterface,
                "SupAndroidInterface");

        // Allow cookies for the WebView
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        // If injectCookies throws, the exception is recorded and the game URL is loaded at once
        // instead of waiting for the cookie callback.
        try {
            var onCookiesSet =
                    new UserDataCallback(this, 0);

            injectCookies(onCookiesSet);

        } catch (Exception e) {
            activity.recordException(e);
            loadGameUrl();
        }
    }

    // ---- Constants ----
    private static final String PREF_URL_LOAD_COUNT = "urlLoadCount";
    /**
     * Event names sent by loadGameUrl on the first and second URL loads.
     */
    private static final String firebaseLogBlFirstUrlLoad = "bl_first_url_load";
    private static final String firebaseLogBlSecondUrlLoad = "bl_second_url_load";
}
