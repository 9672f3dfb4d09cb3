/*
 * Exposes native operations to the web page through @JavascriptInterface methods. Each method
 * forwards to the activity, purchase handler, analytics, preferences, sound manager or ad manager
 * given to the constructor. Most methods catch exceptions and hand them to the web bridge's
 * reportJavaException, so failures are reported to the page rather than propagating out of the
 * call. Ad methods that detect a problem record it on the activity instead. Results such as
 * rewarded-video placement info and cap state are sent back by calling named JavaScript callbacks
 * through the ad manager's bridge.
 */
package com.welmevel.sup.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import ads.PlacementCappedInfo;
import app.ads.AdManager;
import app.ads.OfferwallManager;
import app.audio.MediaManager;
import app.audio.SoundPlayer;
import billing.BillingServiceBase;
import app.cache.EventLogger;
import app.cache.CacheCallback;
import cache.TapjoyFacade;
import app.callback.MultiCallbackHandler;
import connect.ConnectCore;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.model.Placement;
import com.tapjoy.TJPlacement;

import io.didomi.sdk.Didomi;
import io.didomi.sdk.exceptions.DidomiNotReadyException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import json.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class SupAndroidInterface {

	private final PreferencesStore supUserPreferences;
	private final SupMainActivity activity;
	private final PurchaseHandler supPurchaseManager;
	private final WebViewBridge jsBridge;
	private final Analytics supAnalytics;
	private final MediaManager soundManager;
	/**
	 * Both runnables come from the caller and are run directly by onContentLoaded and tryReload.
	 */
	private final Runnable onContentLoadedCallback;
	private final AdManager supAdManager;
	private final Runnable tryReloadCallback;

	/**
	 * supAdManager may be null, and every ad method then does nothing.
	 */
	public SupAndroidInterface(final SupMainActivity activity, PurchaseHandler supPurchaseManager, WebViewBridge jsBridge, Analytics supAnalytics, PreferencesStore supUserPreferences, MediaManager soundManager, AdManager supAdManager, Runnable onContentLoadedCallback, Runnable tryReloadCallback) {
		this.activity = activity;
		this.supPurchaseManager = supPurchaseManager;
		this.jsBridge = jsBridge;
		this.supAnalytics = supAnalytics;
		this.supUserPreferences = supUserPreferences;
		this.soundManager = soundManager;
		this.onContentLoadedCallback = onContentLoadedCallback;
		this.tryReloadCallback = tryReloadCallback;
		this.supAdManager = supAdManager;
	}

	@JavascriptInterface
	public void onContentLoaded() {
		// No try/catch here, so an exception from the callback propagates out of this call, unlike
		// tryReload.
		onContentLoadedCallback.run();
	}

	@JavascriptInterface
	public void askNotificationPermission() {
		try {
			activity.askNotificationPermission();
		} catch (Exception e) {
			jsBridge.reportJavaException(e);
		}
	}

	/**
	 * Each call builds a new OfferwallManager and replaces the one on adManager, so showOfferwall
	 * always uses the latest one.
	 */
	@JavascriptInterface
	public void initTapjoy(String userId, String sdkKey, String offerwallPlacementName) {
		AdManager adManager = this.supAdManager;
		if (adManager != null) {
			Log.i("f4.a", "initTapjoy | userID: " + userId + ", sdkKey: " + sdkKey + ", offerwallPlacementName: " + offerwallPlacementName);
			MainActivity mainActivity = adManager.activity;
			AppLogger logger = adManager.getLogger();
			WebViewBridge jsBridge = adManager.bridge;
			// The new manager is built from the ad manager's own activity, bridge and logger, not
			// from this interface's fields.
			OfferwallManager tapjoyManager = new OfferwallManager(mainActivity, jsBridge, logger);
			// The manager is installed before the sdkKey check, so even when the key is empty
			// adManager.offerwall points at a manager that never connected.
			adManager.offerwall = tapjoyManager;
			tapjoyManager.placementName = offerwallPlacementName;
			// TextUtils.isEmpty treats both null and "" as empty; either case is recorded on the
			// activity and the connect step is skipped.
			if (TextUtils.isEmpty(sdkKey)) {
				mainActivity.recordException(new androidx.fragment.app.z_2("TapJoy sdkKey is null or empty"));
			} else {
				Log.d("f4.e", "initTapjoy | sdkKey: " + sdkKey);
				// Hashtable rejects null values, so a null userId throws NullPointerException at
				// the put below, outside any catch.
				Hashtable hashtable = new Hashtable<>();
				hashtable.put("TJC_OPTION_USER_ID", userId);
				Context applicationContext = mainActivity.getApplicationContext();
				// A null application context is recorded and the connect step is skipped, just
				// like an empty key.
				if (applicationContext == null) {
					mainActivity.recordException(new androidx.fragment.app.z_2("TapJoy context is null or empty"));
				} else {
					// connect Tapjoy with the user id option, the manager receives the connect callbacks
					synchronized (TapjoyFacade.class) {
						ConnectCore connectCore = ConnectCore.instance;
						// The shared connector's state is reset to 0 before each connect. Both
						// steps sit inside the lock on TapjoyFacade.class, so other code holding
						// that lock cannot run between the reset and the connect.
						connectCore.state = 0;
						connectCore.connector.connect(applicationContext, sdkKey, hashtable, tapjoyManager);
					}
				}
			}
			// These two calls run after every initTapjoy call, even when the sdkKey or context
			// check failed.
			adManager.checkAndUpdateConsent();
			adManager.isOfferwallAvailable();
		}
	}

	@JavascriptInterface
	public void isOfferwallAvailable() {
		if (this.supAdManager != null) {
			supAdManager.isOfferwallAvailable();
		}
	}

	/**
	 * placementName is only logged; the placement shown is the one held by the current
	 * OfferwallManager.
	 */
	@JavascriptInterface
	public void showOfferwall(String placementName) {
		AdManager adManager = this.supAdManager;
		if (adManager != null) {
			Log.i("f4.a", "showOfferwall | placement Name: " + placementName);
			// offerwall stays null until initTapjoy has run at least once; that case is recorded
			// below as UnsupportedOperationException.
			OfferwallManager tapjoyManager = adManager.offerwall;
			if (tapjoyManager != null) {
				TJPlacement placement = tapjoyManager.placement;
				// Each failed precondition is recorded on the activity and returns without showing
				// anything.
				if (placement == null) {
					tapjoyManager.activity.recordException(new androidx.fragment.app.z_2("TapJoy placement is null"));
					return;
				}
				if (!placement.a.n) {
					tapjoyManager.activity.recordException(new androidx.fragment.app.z_2("TapJoy placement content is not ready"));
					return;
				}
				Log.d("f4.e", "TapJoy show offerwall");
				tapjoyManager.placement.b();
				return;
			}
			adManager.activity.recordException(new UnsupportedOperationException("Tapjoy is not initialized"));
		}
	}

	@JavascriptInterface
	/**
	 * @param optJsonParams example {"arg": "json string"}
	 */
	public void logEvent(String eventName, String optJsonParams) {
		try {
			// Malformed JSON surfaces as JSONException and is reported to the page together with
			// any RuntimeException from parsing or tracking.
			HashMap map = EventLogger.jsonToMap(optJsonParams);
			supAnalytics.appsFlyerTracker.trackEvent(eventName, map);
		} catch (JSONException | RuntimeException e) {
			jsBridge.reportJavaException(e);
		}
	}

	@JavascriptInterface
	public void logTutorialEvent(String optJsonParams) {
		try {
			supAnalytics.tutorialCompletion(optJsonParams);
		} catch (Exception e) {
			jsBridge.reportJavaException(e);
		}
	}

	@JavascriptInterface
	public void minimize() {
		try {
			// moveTaskToBack(true) sends the whole task to the background even when this activity
			// is not the task's root, and the activity is not finished.
			activity.moveTaskToBack(true);
		} catch (Exception e) {
			jsBridge.reportJavaException(e);
		}
	}

	@JavascriptInterface
	public void onCheckout(String productId) {
		try {
			supPurchaseManager.startPurchaseFlow(productId);
		} catch (Exception e) {
			jsBridge.reportJavaException(e);
		}
	}

	@JavascriptInterface
	public void onClientReady(String oauthToken) {
		try {
			activity.onClientReady(oauthToken);
		} catch (Exception e) {
			jsBridge.reportJavaException(e);
		}
	}

	@JavascriptInterface
	public void openAppReview() {
		try {
			// Only RuntimeException is caught here, as in openLiveSupportChat, openFAQ and
			// openDidomiPreferences; the other wrapped methods catch Exception.
			activity.openAppReview();
		} catch (RuntimeException e) {
			jsBridge.reportJavaException(e);
		}
	}

	@JavascriptInterface
	public void openExternalURL(String URL) {
		try {
			activity.openExternalURL(URL);
		} catch (Exception e) {
			jsBridge.reportJavaException(e);
		}
	}

	@JavascriptInterface
	public void openLiveSupportChat(String arg) {
		try {
			activity.openLiveSupportChat(arg);
		} catch (RuntimeException e) {
			jsBridge.reportJavaException(e);
		}
	}

	@JavascriptInterface
	public void getRewardedVideoPlacementInfo(String[] placementNames) {
		AdManager adManager = this.supAdManager;
		if (adManager != null) {
			ArrayList list = new ArrayList<>();
			// Each name is looked up separately, and the results keep the order of placementNames;
			// an empty array sends "[]" to the page.
			for (String placementName : placementNames) {
				list.add(IronSource.getRewardedVideoPlacementInfo(placementName));
			}
			try {
				JSONArray array = new JSONArray();
				for (int i = 0; i < list.size(); i++) {
					// The JSON conversion runs inside the try, so a JSONException is recorded on
					// the activity instead of being reported through the web bridge.
					array.put(JsonUtils.placementToJson((Placement) list.get(i)));
				}
				String json = array.toString();
				Log.i("f4.a", "getRewardedVideoPlacementInfo: " + json);
				// The array reaches the page through the
				// adManager.onRewardedVideoPlacementInfoReceived callback name.
				adManager.bridge.callNativeAppInterface("adManager.onRewardedVideoPlacementInfoReceived", json, null);
			} catch (JSONException e) {
				adManager.activity.recordException(e);
			}
		}
	}


	@JavascriptInterface
	public void beforeLoadAnotherGame(String nextGameId) {
		try {
			// apply() updates the in-memory preferences at once but writes to disk asynchronously,
			// so the stored id may not be persisted yet when this returns.
			supUserPreferences.editor.putString("lastAttemptedGameID", nextGameId).apply();
		} catch (Exception e) {
			jsBridge.reportJavaException(e);
		}
	}

	@JavascriptInterface
	public void onNativePaymentValidated(String receiptAsBase64) {
		try {
			supPurchaseManager.logPurchase(receiptAsBase64);
		} catch (Exception e) {
			jsBridge.reportJavaException(e);
		}
	}

	@JavascriptInterface
	public void soundRegister(String key, boolean loop) {
		try {
			soundManager.register(key, loop);
		} catch (Exception e) {
			jsBridge.reportJavaException(e);
		}
	}

	@JavascriptInterface
	public void showInAppPromo() {
		PurchaseHandler supPurchaseManager = this.supPurchaseManager;
		if (!supPurchaseManager.activity.isInBackground()) {
			supPurchaseManager.getBillingService();
		}
	}

	@JavascriptInterface
	public void shareSimpleMessage(String message) {
		// Exceptions from the activity are not caught here, unlike in most other bridge methods.
		activity.shareSimpleMessage(message);
	}

	@JavascriptInterface
	public void initIronSrc(String userID) {
		if (this.supAdManager != null) {
			this.supAdManager.initIronSrc(userID);
		}
	}

	@JavascriptInterface
	public void initIronSrcWithAppKey(String userID, String appKey) {
		AdManager adManager = this.supAdManager;
		if (adManager != null) {
			Log.i("f4.a", "initIronSrc | userID: " + userID + " appKey: " + appKey);
			// The key is stored on the ad manager first, so initIronSrc(userID) runs with it
			// already set.
			adManager.appKey = appKey;
			adManager.initIronSrc(userID);
		}
	}

	@JavascriptInterface
	public void initIronSrcWithSupportedTypes(String userID, String appKey, List<String> supported) {
		AdManager adManager = this.supAdManager;
		if (adManager != null) {
			MainActivity mainActivity = adManager.activity;
			Log.i("f4.a", "initIronSrc | userID: " + userID + ", appKey: " + appKey + ", types: " + supported.toString());
			adManager.appKey = appKey;
			// Only the IronSource rewarded-video unit name and "offerwall" are accepted. The first
			// unknown type is recorded and the whole init is abandoned before any setup; for
			// example, ["offerwall","banner"] stops at "banner".
			ArrayList availableTypes = new ArrayList<>();
			availableTypes.add(IronSource.AD_UNIT.REWARDED_VIDEO.toString());
			availableTypes.add("offerwall");
			for (String type : supported) {
				if (!availableTypes.contains(type)) {
					mainActivity.recordException(new UnsupportedOperationException("ad type " + type + " is not available"));
					return;
				}
			}
			// Setup runs only if the ad manager reports an app key; otherwise the call ends
			// silently after validation.
			if (adManager.hasAppKey()) {
				adManager.setupRewardedVideoListeners(supported);
				adManager.setupUserDetails(userID);
				IronSource.AD_UNIT unit = IronSource.AD_UNIT.REWARDED_VIDEO;
				// IronSource is initialised only for the rewarded-video unit; requesting offerwall
				// just triggers an availability check.
				if (supported.contains(unit.toString())) {
					IronSource.init(mainActivity, adManager.appKey, unit);
					adManager.notifyRewardedVideoAvailability();
				}
				if (supported.contains("offerwall")) {
					adManager.isOfferwallAvailable();
				}
				// Consent is checked after the listeners, user details and any unit setup are
				// done.
				adManager.checkAndUpdateConsent();
			}
		}
	}

	@JavascriptInterface
	public void setPersonalizedAdsConsent(boolean personalizedAdsConsent) {
		if (this.supAdManager != null) {
			this.supAdManager.setPersonalizedAdsConsent(personalizedAdsConsent);
		}
	}

	@JavascriptInterface
	public void isRewardedVideoPlacementsCapped(String[] placementNames) {
		AdManager adManager = this.supAdManager;
		if (adManager != null) {
			ArrayList list = new ArrayList<>();
			for (String placementName : placementNames) {
				// Each placement's capped flag is queried one by one and paired with its name; for
				// example, ["a","b"] yields two PlacementCappedInfo entries in that order.
				boolean rewardedVideoPlacementCapped = IronSource.isRewardedVideoPlacementCapped(placementName);
				list.add(new PlacementCappedInfo(placementName, rewardedVideoPlacementCapped));
			}
			try {
				String json = JsonUtils.listToJson(list);
				Log.d("f4.a", "isRewardedVideoPlacementsCapped: " + json);
				// The result goes back through the
				// adManager.onRewardedVideoPlacementCappedInfoReceived callback name, while a
				// JSONException is recorded on the activity.
				adManager.bridge.callNativeAppInterface("adManager.onRewardedVideoPlacementCappedInfoReceived", json, null);
			} catch (JSONException e) {
				adManager.activity.recordException(e);
			}
		}
	}

	@JavascriptInterface
	public void isRewardedVideoAvailable() {
		if (this.supAdManager != null) {
			this.supAdManager.notifyRewardedVideoAvailability();
		}
	}

	@JavascriptInterface
	public void showRewardedVideo(String placementName) {
		if (this.supAdManager != null) {
			Log.i("f4.a", "showRewardedVideo | placement Name: " + placementName);
			// The ad manager only gates the call; the video is shown through IronSource's static
			// API.
			IronSource.showRewardedVideo(placementName);
		}
	}

	/**
	 * Skipped while the activity is in the background; product details arrive later through
	 * CacheCallback. Arrays.asList gives a fixed-size view over productIds.
	 */
	@JavascriptInterface
	public void getNativeOffers(String[] productIds, String languageCode) {
		try {
			PurchaseHandler supPurchaseManager = this.supPurchaseManager;
			List list = Arrays.asList(productIds);
			if (!supPurchaseManager.activity.isInBackground()) {
				BillingServiceBase billingService = supPurchaseManager.getBillingService();
				CacheCallback productCallback = new CacheCallback(supPurchaseManager, 8);
				billingService.queryNativeOffers(list, productCallback);
			}
		} catch (Exception e) {
			jsBridge.reportJavaException(e);
		}
	}

	@JavascriptInterface
	public void getPnStatus() {
		try {
			activity.sendPushNotificationState();
		} catch (Exception e) {
			jsBridge.reportJavaException(e);
		}
	}

	@JavascriptInterface
	public void openSystemPnSettings() {
		try {
			activity.openSystemPnSettings();
		} catch (Exception e) {
			jsBridge.reportJavaException(e);
		}
	}

	@JavascriptInterface
	public void openFAQ(String arg) {
		try {
			activity.openFAQ(arg);
		} catch (RuntimeException e) {
			jsBridge.reportJavaException(e);
		}
	}

	@JavascriptInterface
	public void logShopOpen() {
		try {
			supAnalytics.openShop();
		} catch (Exception e) {
			jsBridge.reportJavaException(e);
		}
	}

	@JavascriptInterface
	public void logNewRegistration(String arg) {
		try {
			supAnalytics.logRegistration(arg);
		} catch (Exception e) {
			jsBridge.reportJavaException(e);
		}
	}

	@JavascriptInterface
	public void logNewRegistration() {
		try {
			supAnalytics.logRegistration(null);
		} catch (Exception e) {
			jsBridge.reportJavaException(e);
		}
	}

	@JavascriptInterface
	public void soundPlay(String key) {
		try {
			MediaManager soundManager = this.soundManager;
			// With sound disabled nothing is played. An unregistered key makes getTrack return
			// null and is ignored.
			if (soundManager.enabled) {
				Log.d("j4.m", "play: " + key);
				SoundPlayer player = soundManager.getTrack(key);
				if (player != null) {
					player.play();
				}
			}
		} catch (Exception e) {
			jsBridge.reportJavaException(e);
		}
	}

	@JavascriptInterface
	public void soundStop(String key) {
		try {
			MediaManager soundManager = this.soundManager;
			// Same gating as soundPlay: disabled sound or an unknown key does nothing. soundPause,
			// soundFade and soundVolume hand the key straight to the sound manager.
			if (soundManager.enabled) {
				Log.d("j4.m", "stop: " + key);
				SoundPlayer player = soundManager.getTrack(key);
				if (player != null) {
					player.stop();
				}
			}
		} catch (Exception e) {
			jsBridge.reportJavaException(e);
		}
	}

	@JavascriptInterface
	public void soundPause(String key) {
		try {
			soundManager.pause(key);
		} catch (Exception e) {
			jsBridge.reportJavaException(e);
		}
	}

	@JavascriptInterface
	public void soundFade(String key, float fromVolume, float toVolume, float durationSec) {
		try {
			soundManager.fade(key, fromVolume, toVolume, durationSec);
		} catch (Exception e) {
			jsBridge.reportJavaException(e);
		}
	}

	@JavascriptInterface
	public void soundVolume(String key, float volume) {
		try {
			soundManager.setVolume(key, volume);
		} catch (Exception e) {
			jsBridge.reportJavaException(e);
		}
	}

	@JavascriptInterface
	public void openDidomiPreferences() {
		try {
			// The consent module is reached through the activity's app components rather than
			// through a constructor field.
			ConsentManager didomiModule = activity.appContext.didomiModule;
			MainActivity mainActivity = didomiModule.activity;
			MultiCallbackHandler config = didomiModule.appConfig;
			Log.i("com.welmevel.sup.android.n", "Didomi | openDidomiPreferences | isDidomiEnabled: " + config.isDidomiEnabled());
			// Preferences are shown only when the config enables Didomi. If the SDK is not ready,
			// DidomiNotReadyException is recorded on the activity rather than reported to the
			// page.
			if (config.isDidomiEnabled()) {
				try {
					Didomi.getInstance().showPreferences(mainActivity);
				} catch (DidomiNotReadyException e) {
					mainActivity.recordException(e);
				}
			}
		} catch (RuntimeException e) {
			jsBridge.reportJavaException(e);
		}
	}

	@JavascriptInterface
	public void tryReload() {
		try {
			// Unlike onContentLoaded, an exception from this callback is caught and reported to
			// the page.
			tryReloadCallback.run();
		} catch (Exception e) {
			jsBridge.reportJavaException(e);
		}
	}
}
