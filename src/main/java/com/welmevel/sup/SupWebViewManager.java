/*
 * Hosts the web client in the main WebView: it sets up the view, its user agent, cookies and the
 * JavaScript bridge, then builds and loads the start URL from the base URL, deep-link parameters
 * and an optional game ID. Lifecycle and notification events reach the page through jsInterface
 * only after the page calls onClientReady, and onPageStarted clears that flag on every navigation.
 * A connectivity receiver lives between onResume and onPause and swaps in a bundled offline page,
 * reloading once the network returns. The asset provider database is saved on stop, pause, destroy
 * and focus loss.
 */
package com.welmevel.sup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.appsflyer.AppsFlyerLib;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * MainActivity must call SetupWebViews before any lifecycle method here, because those methods use
 * webview and supAssetProvider, which only SetupWebViews creates.
 */
public class SupWebViewManager {


    private static final String DEBUG_TAG = "Welmevel";
    private MainActivity activity;

    private ConnectivityChangeReceiver receiver;
    /**
     * Last connectivity state seen, so the receiver can tell an offline-to-online change from a
     * repeated online broadcast.
     */
    private boolean previouslyHadConnection;

    private SupAndroidInterface supAndroidInterface;
    /**
     * Stays null until SetupWebViews runs; its isClientReady flag decides whether events are
     * forwarded to the page.
     */
    public  SupJavascriptInterface jsInterface;
    private View splashScreen;
    private WebView webview;
    /**
     * Created lazily by initializeOfflinePage the first time the offline view has to be shown.
     */
    private WebView offlineView = null;
    private String deepLinkParameters = "";
    /**
     * Either empty or "&gameID=<id>"; a non-empty value also switches the page from index.php to
     * play.php when the URL is built.
     */
    private String urlGameParameter = "";
    /**
     * Appended verbatim at the end of the URL; both game fields are cleared in onClientReady.
     */
    private String additionalURLParameters = "";
    private SupAssetProvider supAssetProvider;
    String gameID = "";

    SupWebViewManager(final MainActivity activity) {
        this.activity = activity;
    }

    public void SetupWebViews() {

        // Debugging can be switched on in release builds through the activity flag; it enables
        // remote WebView inspection and console logging.
        final boolean enableDebug = BuildConfig.DEBUG || activity.getEnableDebug();

        // Seeds the connectivity state so the first broadcast is not taken for a restored
        // connection.
        previouslyHadConnection = hasConnection();
        splashScreen = activity.findViewById(R.id.splash_screen);
        supAndroidInterface = new SupAndroidInterface(activity, this);

        webview = (WebView)activity.findViewById(R.id.webviewMain);

        WebView.setWebContentsDebuggingEnabled(enableDebug);

        WebSettings webViewSettings = webview.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setDomStorageEnabled(true);
        webViewSettings.setDatabaseEnabled(true);
        webViewSettings.setTextZoom(100);
        webViewSettings.setDisplayZoomControls(false);

        webViewSettings.setAppCacheEnabled(true);
        webViewSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // The leading space separates these tokens from the stock user agent string they are
        // appended to below.
        String userAgent = " WelmevelNativeApp/android-app " +
                "WelmevelNativeAppBuildNumber/" + BuildConfig.VERSION_CODE + " " +
                "WelmevelNativeAppVersion/" + BuildConfig.VERSION_NAME + " " +
                "WelmevelNativeAppOsSdk/" + android.os.Build.VERSION.SDK_INT + " " +
                "WelmevelTitleId/" + activity.getString(R.string.title_id);
        String currentUserAgent = webview.getSettings().getUserAgentString();
        webViewSettings.setUserAgentString(currentUserAgent + userAgent);

        supAssetProvider = new SupAssetProvider(activity);

        webview.setWebViewClient(new SupWebViewClient(activity, supAssetProvider));
        if (enableDebug)
            webview.setWebChromeClient(new WebChromeClient() {
                final static String JS_LOG_TAG = "Welmevel-JS";
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    // Returning true marks the message as handled, so the WebView does not log it
                    // a second time.
                    Log.d(JS_LOG_TAG, "(" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ") " + consoleMessage.message() );
                    return true;
                }
            });
        webview.setOverScrollMode(View.OVER_SCROLL_NEVER);


        // The same bridge object is registered on the offline view under the same name, so both
        // pages call the same native methods.
        webview.addJavascriptInterface(supAndroidInterface, "SupAndroidInterface");
        jsInterface = new SupJavascriptInterface(webview);


        CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true);
        // The first load waits until the analytics cookie is stored, so the first request carries
        // it; if URL encoding throws, the page loads without the cookie.
        try {
            setAnalyticsCookies(success -> {
                LoadURLWithDeepLinkToWebView();
            });
        } catch (Exception e) {
            LoadURLWithDeepLinkToWebView();
        }

        // These StorageManager cache queries need API 26; each byte count is divided by 1024 twice
        // to give whole MB, e.g. 52,428,800 bytes logs as 50 MB.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                File cacheDir = activity.getCacheDir();
                StorageManager storageManager = (StorageManager) activity.getApplicationContext().getSystemService(Context.STORAGE_SERVICE);
                Log.i(DEBUG_TAG, new StringBuilder(System.lineSeparator())
                        .append("//////////////////////////        Cache specs       //////////////////////////")
                        .append(System.lineSeparator())
                        .append("allocatableSize ").append(Objects.requireNonNull(storageManager).getAllocatableBytes(storageManager.getUuidForPath(cacheDir)) / 1024 / 1024).append(" MB")
                        .append(System.lineSeparator())
                        .append("cacheQuotaSize ").append(storageManager.getCacheQuotaBytes(storageManager.getUuidForPath(cacheDir)) / 1024 / 1024).append(" MB")
                        .append(System.lineSeparator())
                        .append("cacheSize ").append(storageManager.getCacheSizeBytes(storageManager.getUuidForPath(cacheDir)) / 1024 / 1024).append(" MB")
                        .append(System.lineSeparator())
                        .append("//////////////////////////////////////////////////////////////////////////////")
                        .toString());
            } catch (IOException | SecurityException e) {
                Log.e(DEBUG_TAG, "Failed to gather cache specs", e);
            }
        }

    }



    /**
     * The analytics map becomes JSON and is then URL-encoded so that quotes, braces and commas can
     * sit in a cookie value. A null callback gives a fire-and-forget set, which the receiver uses;
     * the callback form lets the first load wait until the cookie is stored.
     */
    private void setAnalyticsCookies(ValueCallback<Boolean> callBack) throws UnsupportedEncodingException {
        String analyticsData = URLEncoder.encode(SupUtils.mapToJsonString(SupAnalytics.getInstance().getAnalyticsData()), "UTF-8");
        final String loginUrl = activity.getBaseURL();
        if( callBack == null ) CookieManager.getInstance().setCookie(loginUrl, "sup_analytics=" + analyticsData);
        else CookieManager.getInstance().setCookie(loginUrl, "sup_analytics=" + analyticsData, callBack);
    }

    /**
     * Lifecycle events reach the page only once it has reported ready, so a page that is still
     * loading never gets them.
     */
    public void onStart() {
        if( jsInterface != null && jsInterface.isClientReady ) jsInterface.onStart();
    }



    public void onStop() {
        if( jsInterface != null && jsInterface.isClientReady ) jsInterface.onStop();
        supAssetProvider.saveDB();
    }



    /**
     * The receiver is unregistered here and a new one is registered in onResume, so connectivity
     * broadcasts arrive only while the activity is in the foreground.
     */
    public void onPause() {
        activity.unregisterReceiver(receiver);
        if( jsInterface != null && jsInterface.isClientReady ) jsInterface.onPause();
        webview.pauseTimers();
        webview.onPause();
        supAssetProvider.saveDB();
    }



    public void onResume() {
        receiver = new ConnectivityChangeReceiver(this);
        activity.registerReceiver(receiver, new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION  ));
        webview.onResume();
        webview.resumeTimers();

        // Connectivity may have changed while paused, so the page's network state is refreshed
        // before events resume.
        webview.setNetworkAvailable(hasConnection());
        if( jsInterface != null && jsInterface.isClientReady ) jsInterface.onResume();
    }



    public void onDestroy() {
        if( jsInterface != null && jsInterface.isClientReady ) jsInterface.onDestroy();
        supAssetProvider.saveDB();
    }



    public void onWindowFocusChanged(boolean hasFocus) {
        if( jsInterface != null && jsInterface.isClientReady ) jsInterface.onWindowFocusChanged(hasFocus);
        // Losing focus also persists the database, not only the lifecycle stops.
        if( !hasFocus )
            supAssetProvider.saveDB();
    }



    public void onBackKeyDown() {

        // outside the game pages the WebView history handles back, inside them the client does
        String url = webview.getUrl();
        // A null URL, meaning nothing has loaded yet, counts as the main menu, so back goes
        // through WebView history.
        Boolean isPlayURL = false;
        if( url != null )
            isPlayURL = url.contains("play.php") || url.contains("game.php");

        Boolean isMainMenu = !isPlayURL;
        if( isMainMenu )
            webview.goBack();
        else
            jsInterface.onBackButtonDown();
    }

    public void postURLLoad(String url)
    {
        // Posting runs loadUrl on the WebView's thread, so this is safe to call from other
        // threads.
        webview.post(() -> {
            webview.loadUrl(url);
        });
    }

    public void LoadURLWithDeepLinkToWebView()
    {
        if (webview != null) {
            // After a crash the game the user last tried to open becomes the game parameter, and
            // the stored ID is cleared so a later launch does not reopen it again.
            if(SupAnalytics.getInstance().getCrashLogger().didCrashAtLastSession())
            {
                //prepare loadable url
                final String lastAttemptedGameID = SupUserPreferences.getInstance().getLastAttemtedGameID();
                setURLParameters  (lastAttemptedGameID, null);
                SupUserPreferences.getInstance().setLastAttemtedGameID("");
            }
            String supportedDeepLinkParameters = getDeepLinkParameters();
            // Example: base "index.php?x=1", deep link "r=5", game "42" and no extras gives
            // "play.php?x=1&r=5&gameID=42". With an empty deep link the URL ends in a bare "&".
            String url = activity.getBaseURL() + "&" + supportedDeepLinkParameters;

            if( !urlGameParameter.isEmpty() ){
                // String.replace swaps every occurrence of "index.php" in the whole URL, not only
                // the path.
                url = url.replace("index.php", "play.php");
                url += urlGameParameter;
            }
            if( !additionalURLParameters.isEmpty() )
                url += additionalURLParameters;


            Log.i(DEBUG_TAG, "load Url >>>> " + url);
            logURLLoad(url);
            webview.loadUrl(url);
        }
    }

    private void logURLLoad(String url) {
        // The count is kept in preferences across sessions; only the first two loads raise an
        // event, but the counter keeps growing after that.
        int loadIndex = SupUserPreferences.getInstance().getURLLoadCount();
        if( loadIndex == 0 ) {
            Map<String, Object> info = new HashMap<>();
            info.put("url", url );
            SupAnalytics.getInstance().logEvent("bl_first_url_load", info);
        } else if( loadIndex == 1 ) {
            Map<String, Object> info = new HashMap<>();
            info.put("url", url );
            SupAnalytics.getInstance().logEvent("bl_second_url_load", info);
        }
        SupUserPreferences.getInstance().setURLLoadCount(++loadIndex);
    }

    public void setURLParameters(String GameID, String additionalParams){
            // A null or empty game ID clears the parameter; null extras become an empty string.
            urlGameParameter = TextUtils.isEmpty(GameID) ? "" : "&gameID=" + GameID;
            additionalURLParameters = additionalParams == null ? "" : additionalParams;
    }

    public void passNotificationDataToClient(Map<String, String> data, boolean isClicked){
        // Runs on the activity's executor rather than the UI thread.
        activity.executorService.submit(()->{
            if (isClicked) jsInterface.onNotificationClicked(data);
            else jsInterface.onNotificationReceived(data);
        });
    }

    public void onClientReady(String gameID) {
        // Clearing the game parameters means later reloads from a deep link or a restored
        // connection return to the index page unless they are set again.
        urlGameParameter = "";
        additionalURLParameters = "";
        this.gameID = gameID;
        jsInterface.isClientReady = true;
        // The interface checks isClientReady itself, hence the ordering.
        sendAppDataToClient(); // has to be called after isClientReady = true;
    }



    private void sendAppDataToClient() {

        Map<String, String> appData = new HashMap<>();

        appData.put("VERSION_CODE", String.valueOf(BuildConfig.VERSION_CODE));
        appData.put("VERSION_NAME", BuildConfig.VERSION_NAME);
        appData.put("APPLICATION_ID", BuildConfig.APPLICATION_ID);
        appData.put("BUILD_TYPE", BuildConfig.BUILD_TYPE);
        appData.put("welmevelAppLevel", "live");
        appData.put("DEBUG", String.valueOf(BuildConfig.DEBUG));
        appData.put("FLAVOR", BuildConfig.FLAVOR);
        appData.put("googleAdvertisingID", SupUserPreferences.getInstance().getGAID());
        appData.put("appsflyerID", AppsFlyerLib.getInstance().getAppsFlyerUID(activity.getApplicationContext()));

        // Conversion data is sent only if it has arrived by now; a client that becomes ready
        // earlier does not get it.
        if( SupAppsFlyer.conversionData != null )
            appData.put("appsflyerConversionData", SupUtils.mapToJsonString(SupAppsFlyer.conversionData));

        appData.put("supAnalyticsData", SupUtils.mapToJsonString(SupAnalytics.getInstance().getAnalyticsData()));
        appData.put("lastActionOnLastSession", SupAnalytics.getInstance().getCrashLogger().getLastActionOnLastSession());

        jsInterface.onAppDataReceived(appData);

    }


    public void onWebViewContentLoaded() {

        Log.i(DEBUG_TAG, "onWebViewContentLoaded");

        // Posted because this can be called off the UI thread, and view visibility must change on
        // it.
        splashScreen.post(() -> {
            hideSplashScreenView();
        });

    }

    public void setDeepLinkParameters(final String deepLinkParameters) {
        this.deepLinkParameters  = deepLinkParameters;
    }

    /**
     * Used only by onDeepLinkReceived; it gives removeAllCookies a thread with its own Looper to
     * deliver its callback on.
     */
    private static class RemoveCookiesThread extends Thread {

        private final ValueCallback<Boolean> mCallback;

        RemoveCookiesThread(ValueCallback<Boolean> removeCookiesCallback) {
            mCallback = removeCookiesCallback;
        }

        @Override
        public void run() {
            // removeAllCookies delivers its callback through this thread's Looper, so the loop has
            // to be running. The callback then hands the reload back to the WebView's thread with
            // post, and the loop quits so that the thread ends.
            Looper.prepare();
            CookieManager.getInstance().removeAllCookies(removed -> {
                mCallback.onReceiveValue(removed);
                Looper.myLooper().quit();
            });
            Looper.loop();
        }
    };



    public void onDeepLinkReceived(String data) {
        setDeepLinkParameters(data);
        // Cookies are wiped before the reload when the link holds "&r=", or holds "?r=" on first
        // open with no user cookie; e.g. "?r=7" from a signed-in user just reloads.
        if ((!hasUser() && SupUserPreferences.getInstance().getFirstOpen() && deepLinkParameters.contains("?r=")) ||
            (deepLinkParameters.contains("&r=")))
        {
            // The callback arrives on the helper thread, so the reload is posted back to the
            // WebView.
            new RemoveCookiesThread(success -> {
                webview.post(() -> {
                    LoadURLWithDeepLinkToWebView();
                });
            }).start();
        } else {
            webview.post(() -> {
                LoadURLWithDeepLinkToWebView();
            });
        }
    }





    /**
     * Before API 23 the legacy NetworkInfo type is checked, and from API 23 the network
     * capabilities; either way only Wi-Fi or cellular counts, so other transports return false.
     */
    private boolean hasConnection(){

        boolean result = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo != null)
                    result = activeNetworkInfo.isConnected() &&
                            (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                            activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
            } else {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                if (activeNetwork != null) {
                    NetworkCapabilities connection = connectivityManager.getNetworkCapabilities(activeNetwork);
                    if (connection != null) {
                        result = connection.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                || connection.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Each navigation marks the client as not ready until the new page calls onClientReady again.
     */
    public void onPageStarted(WebView view, String url, Bitmap favicon){

        // reset JS interface
        activity.supWebViewManager.jsInterface.isClientReady = false;


        // do the rest
        if (hasConnection()) {
            Log.i(DEBUG_TAG, "onPageStarted: " + url);
            hideOfflineView();
            // The splash stays visible until onPageFinished or onWebViewContentLoaded hides it.
            showSplashScreenView();
        } else {
            Log.i(DEBUG_TAG, "onPageStarted: " + "there is no connection");
            showOfflineView();
        }
    }

    public void onPageFinished(WebView view, String url) {
        Log.i(DEBUG_TAG, "onPageFinished: " + url);
        hideSplashScreenView();
        // After every page load, device figures are handed to the page as localStorage items.
        Map<String, String> localStorage = new HashMap<>();
        final long maxAvailablememory = SupUtils.getMaxMemoryAvailable(activity);
        localStorage.put("availableMemory", Long.toString(maxAvailablememory));
        localStorage.put("processorCount", Integer.toString(SupUtils.getProcessorCount()));
        localStorage.put("activeProcessorCount", Integer.toString(Runtime.getRuntime().availableProcessors()));
        float refreshRate = ((WindowManager) Objects.requireNonNull(activity.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay().getRefreshRate();
        localStorage.put("refreshRate", Float.toString(refreshRate));
        jsInterface.setLocalStorageItems(localStorage);
    }

    /**
     * Error code and description are ignored; any reported error shows the offline page.
     */
    public void connectionError(WebView view, int errorCode, String description){
        showOfflineView();
    }

    private void showSplashScreenView(){
        if (splashScreen != null) splashScreen.setVisibility(View.VISIBLE);
    }

    private void hideSplashScreenView(){
        if (splashScreen != null) splashScreen.setVisibility(View.INVISIBLE);
    }

    private void showOfflineView(){
        if (offlineView == null) {
            initializeOfflinePage();
        }
        offlineView.setVisibility(View.VISIBLE);
    }

    private void hideOfflineView(){
        if (offlineView != null) {
            offlineView.setVisibility(View.INVISIBLE);
        }
    }

    public String getDeepLinkParameters() {
        return this.deepLinkParameters;
    }

    private Boolean hasUser(){
        final String webUrl = activity.getBaseURL();
        final String cookie = CookieManager.getInstance().getCookie(webUrl);
        // No cookie, or one whose encoded form holds a uid of 0, counts as no user.
        return (cookie != null) && !cookie.contains("uid%3D0%26");
    }


    /**
     * Being an inner class, it reads webview, offlineView and previouslyHadConnection directly;
     * the manager field is used only by debugIntent.
     */
    public class ConnectivityChangeReceiver extends BroadcastReceiver {

        SupWebViewManager manager;

        public ConnectivityChangeReceiver(SupWebViewManager manager) {
            this.manager = manager;

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            debugIntent(intent, DEBUG_TAG);
            final boolean hasConnection = SupWebViewManager.this.hasConnection();

            // Keeps the page's network state in step with every connectivity broadcast.
            webview.setNetworkAvailable(hasConnection);

            if (hasConnection && !previouslyHadConnection) {
                Log.d(DEBUG_TAG, "network connection is restored");
                if (offlineView != null) {
                    // The page reloads only if the offline page is showing, so a brief drop during
                    // normal use does not reload the client.
                    if (offlineView.getVisibility() == View.VISIBLE) {
                        hideOfflineView();
                        LoadURLWithDeepLinkToWebView();
                    }
                }
            }
            // Updated on every broadcast so the next one compares against the latest state.
            previouslyHadConnection = hasConnection;
        }

        private void debugIntent(Intent intent, String tag) {
            Log.v(tag,"action: " + intent.getAction());
            Log.v(tag,"component: " + intent.getComponent());
            Bundle extras = intent.getExtras();
            // A missing extras bundle or networkInfo entry throws here and is only logged.
            try {
                NetworkInfo networkInfo = (NetworkInfo) extras.get("networkInfo");
                // Records the new network type, then rewrites the analytics cookie so it carries
                // the type.
                SupAnalytics.getInstance().setNetworkType(networkInfo.getTypeName());
                manager.setAnalyticsCookies(null);
                for (String key : extras.keySet()) {
                    Log.v(tag,"key [" + key + "]: " + extras.get(key));
                }
            } catch (Exception e) {
                Log.e(DEBUG_TAG, "network state handling exception ", e);
            }
        }
    }

    private void initializeOfflinePage() {
        // Loads a bundled asset page and gives it the same bridge as the main view.
        offlineView = (WebView) activity.findViewById(R.id.offlinePanel);
        offlineView.getSettings().setJavaScriptEnabled(true);
        offlineView.addJavascriptInterface(supAndroidInterface, "SupAndroidInterface");
        offlineView.loadUrl("file:///android_asset/offline/offline.html");
    }
}
