/*
 * Routes the web view's events to the app's managers. Page starts and finishes go to the web view
 * manager, and each page start also updates the tracked game host. Sign-in links are diverted to
 * the SSO manager. Every other navigation stops the sounds. Every resource request is answered by
 * the asset provider. Load errors are filtered against that host before being reported. A dead
 * renderer is logged and the main web view is restarted.
 */
package com.welmevel.sup.android;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welmevel.sup.android.sound.SoundManager;
import com.facebook.FacebookSdk;

import java.util.Objects;

class SupWebViewClient extends WebViewClient {
	private static final String DEBUG_TAG = SupWebViewClient.class.getName();
	private final SupMainActivity activity;
	private final SupAssetProvider assetProvider;
	private final SupEnvSettings envSettings;
	private final SupWebViewManager supWebViewManager;
	private final SupSSOManager supSSOManager;
	private final SupAnalytics supAnalytics;
	private final SoundManager soundManager;
	private final SupLogger logger;
	private final SupUtils utils;
	/**
	 * Host of the page currently shown. It starts from the activity's base URL and is replaced on
	 * every page start. It is the reference for deciding whether a failing request belongs to the
	 * same site.
	 */
	private String gameHost;

	SupWebViewClient(
			SupMainActivity activity,
			SupAssetProvider assetProvider,
			SupEnvSettings envSettings,
			SupWebViewManager supWebViewManager,
			SupSSOManager supSSOManager,
			SupAnalytics supAnalytics,
			SoundManager soundManager,
			SupLogger logger,
			SupUtils utils) {
		this.activity = activity;
		this.assetProvider = assetProvider;
		this.envSettings = envSettings;
		this.supWebViewManager = supWebViewManager;
		this.supSSOManager = supSSOManager;
		this.supAnalytics = supAnalytics;
		this.soundManager = soundManager;
		this.logger = logger;
		this.utils = utils;

		gameHost = utils.buildGameHost(activity.getBaseURL());
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		supWebViewManager.onPageStarted(view, url, favicon);

		String newGameHost = utils.buildGameHost(url);
		// Objects.equals is used because buildGameHost may return null for a URL it cannot parse.
		if (!Objects.equals(gameHost, newGameHost)) {
			gameHost = newGameHost;
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);

		supWebViewManager.onPageFinished(view, url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		logger.i(DEBUG_TAG, "shouldOverrideUrlLoading: " + url);
		// Matching is by substring anywhere in the URL, so a link whose query merely contains
		// "facebook.com" also starts Facebook sign-in. Returning true cancels the web view's own
		// navigation.
		if (envSettings.isAndroidApp()) {
			if (url.contains("facebook.com")) {
				FacebookSdk.fullyInitialize();

				logger.i(DEBUG_TAG, "shouldOverrideUrlLoading: facebook login");
				supSSOManager.signInFacebook();
				return true;
			} else if (url.contains("accounts.google.com")) {
				logger.i(DEBUG_TAG, "shouldOverrideUrlLoading: google login");
				supSSOManager.signInGoogle();
				return true;
			}
		}

		// Any navigation that is not diverted silences all sounds. Returning false lets the web
		// view load the URL itself.
		soundManager.stopAll();
		return false;
	}

	void connectionError(int i, CharSequence s) {
		logger.i(DEBUG_TAG, "error: " + i + " " + s);

		supWebViewManager.connectionError();
	}

	void offline() {
		logger.i(DEBUG_TAG, "There is no connection");

		supWebViewManager.offline();
	}

	@Override
	public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
		logger.e(DEBUG_TAG, "webView onRenderProcessGone");
		// This is called when the WebKit process is dead.
		// Returning false will lead to the apps crash
		boolean didCrash = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail.didCrash());

		if (!didCrash) {
			// OOM
			logger.e(DEBUG_TAG, "System killed the WebView rendering process " +
					"to reclaim memory.");
			supAnalytics.getCrashLogger().saveLastAction("crash_webview_over_memory_usage");
		} else {
			logger.e(DEBUG_TAG, "The WebView rendering process crashed!");
			supAnalytics.getCrashLogger().saveLastAction("crash_webview_internal_error");
		}
		// The last action is saved first, so it is on record before the web view is rebuilt.
		// Returning true marks the renderer loss as handled.
		activity.restartMainWebView();
		return true;
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
		// A null response from the provider makes the web view fetch the request over the network
		// as usual.
		return assetProvider.load(req);
	}

	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		int errorCode = error.getErrorCode();
		Uri url = request.getUrl();

		// Some errors are ignored:
		// - ERROR_UNKNOWN (-1)
		// - if we are not in foreground
		// - requests to a different site
		if ((errorCode != WebViewClient.ERROR_UNKNOWN) &&
				(!activity.isInBackground()) &&
				(!isRequestFromDifferentSite(url))) {
			CharSequence description = error.getDescription();
			activity.recordException(new DummyWebViewException(
					"errorCode: " + errorCode + ", reason: " + description + ", url: " + url
			));
			connectionError(errorCode, description);
		}
	}

	private boolean isRequestFromDifferentSite(Uri url) {
		// A missing URL counts as the same site, so its error is still reported.
		if (url == null) {
			return false;
		}

		String host = utils.buildGameHost(url.toString());
		// The null host is recorded but still compared. It is treated as the same site only when
		// gameHost is null too; otherwise the error is ignored as coming from a different site.
		if (host == null) {
			activity.recordException(new DummyWebViewException(
					"Failed to build host from URL: " + url.toString()
			));
		}

		return !Objects.equals(gameHost, host);
	}

	/**
	 * Serves only as a message carrier for recordException and is never thrown here.
	 */
	private static class DummyWebViewException extends RuntimeException {
		public DummyWebViewException(String message) {
			super(message);
		}
	}
}
