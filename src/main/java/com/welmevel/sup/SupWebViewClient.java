/*
 * Routes WebView callbacks for MainActivity. Page start, page finish and load errors go to its
 * view manager, and sign-in pages are diverted to its SSO manager. Every resource request is
 * handed to the asset provider. A lost renderer is recorded through the crash logger before the
 * app restarts.
 */
package com.welmevel.sup;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class SupWebViewClient extends WebViewClient {

    private static final String DEBUG_TAG = "Welmevel";

    private final MainActivity activity;

    public SupAssetProvider supAssetProvider;

    SupWebViewClient(MainActivity activity, SupAssetProvider provider) {
        this.activity = activity;
        this.supAssetProvider = provider;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        activity.supWebViewManager.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        activity.supWebViewManager.onPageFinished(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Both checks match by substring anywhere in the URL. Returning true stops the WebView
        // from loading the page and starts the sign-in flow instead, while false lets the WebView
        // load it.
        Log.i(DEBUG_TAG, "shouldOverrideUrlLoading: " + url);

        // check if it is for facebook login
        if (url.contains("facebook.com")) {
            Log.i(DEBUG_TAG, "shouldOverrideUrlLoading: facebook login");
            activity.supSSOManager.signInFacebook();
            return true;
        }

        // check if it is for google login
        if (url.contains("accounts.google.com")) {
            Log.i(DEBUG_TAG, "shouldOverrideUrlLoading: google login");
            activity.supSSOManager.signInGoogle();
            return true;
        }

        // let the WebView load the url itself
        return false;
    }

    /**
     * Logs the error and forwards it to the view manager.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.i(DEBUG_TAG, "error: " + errorCode + " " + description);

        activity.supWebViewManager.connectionError(view, errorCode, description);
    }

    @Override
    public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            super.onRenderProcessGone (view, detail);
            // didCrash false means the system ended the renderer to reclaim memory. Either way the
            // cause is saved as the last action before the restart.
            if (!detail.didCrash()) {
                Log.e(DEBUG_TAG, "System killed the WebView rendering process " +
                        "to reclaim memory.");

                SupAnalytics.getInstance().getCrashLogger().saveLastAction("crash_webview_over_memory_usage");
            } else {
                Log.e(DEBUG_TAG, "The WebView rendering process crashed!");

                SupAnalytics.getInstance().getCrashLogger().saveLastAction("crash_webview_memory_access_violation");
            }

            activity.restartTheApp();

            // Returning true tells the WebView the loss was handled, so the app process is not
            // killed along with the renderer.
            return true;

        }
        return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Whatever the provider returns is served to the page, and a null response lets the
        // WebView fetch the resource normally. This callback runs on a background thread, not the
        // UI thread.
        return supAssetProvider.load(request);
    }

}
