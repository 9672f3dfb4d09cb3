/*
 * Builds and holds the app's shared components for one MainActivity, wiring each one into the
 * components it depends on. The constructor creates them in dependency order. The logger and event
 * logger come first, then preferences, the web bridge and sound. Analytics, sign-in and purchases
 * follow, and the game, session, consent, notification and age modules come last, because they
 * take those earlier objects. Every field is final and assigned only in this constructor.
 */
package com.welmevel.sup.android;

import app.ads.AdManager;
import app.audio.MediaManager;
import app.bridge2.IntegrationBridge;
import app.cache.EventLogger;
import app.callback.MultiCallbackHandler;
import app.persistence.NotificationModule;
import app.persistence.PreferenceStore;
import app.storage2.SessionModule;

import modules.AgeManager;

import java.util.Arrays;

public final class AppComponents {

	public final AppLogger logger;
	public final EventLogger eventLogger;
	public final PreferencesStore userPreferences;
	public final IntegrationBridge notifier;
	public final WebViewBridge jsBridge;
	public final ConsentManager didomiModule;
	public final GameModule gameModule;
	public final SessionModule sessionModule;
	public final PreferenceStore cleverTapModule;
	public final Analytics analytics;
	public final PurchaseHandler purchaseManager;
	public final MediaManager soundManager;
	public final GoogleSignInHelper supService;
	public final NotificationModule notificationModule;
	public final MultiCallbackHandler appConfig;
	public final AgeManager ageManager;

	public AppComponents(MainActivity activity, MultiCallbackHandler appConfig, AdManager adManager) {
		logger = new AppLogger();
		eventLogger = new EventLogger(logger);
		notifier = new IntegrationBridge();
		userPreferences = new PreferencesStore(activity);
		this.appConfig = appConfig;
		// The same SocialLoginSettings object is passed to analytics, the sign-in helper and the
		// game module.
		SocialLoginSettings configHolder = new SocialLoginSettings();
		configHolder.target = appConfig;
		// busy is true only when the config's source is exactly "android-app"; a null source
		// throws NullPointerException here.
		configHolder.busy = appConfig.getSource().equals("android-app");
		jsBridge = new WebViewBridge(activity, logger);
		soundManager = new MediaManager(activity, jsBridge, logger);
		this.cleverTapModule = new PreferenceStore(activity, logger, appConfig);
		// Analytics must exist before the sign-in helper, purchase handler, game module and
		// session module, since each of them takes it.
		analytics = new Analytics(activity, appConfig, configHolder, userPreferences, logger, eventLogger, appConfig);
		supService = new GoogleSignInHelper(activity, appConfig, analytics, configHolder, eventLogger);
		purchaseManager = new PurchaseHandler(activity, analytics, jsBridge, appConfig);
		// The game module takes nearly every earlier component, so it must be built after all of
		// them and before sessionModule, the consent manager and notificationModule, which take
		// it.
		gameModule = new GameModule(activity, appConfig, configHolder, analytics, purchaseManager, supService, userPreferences, soundManager, jsBridge, adManager, logger, eventLogger, this.cleverTapModule);
		sessionModule = new SessionModule(activity, appConfig, gameModule, jsBridge, analytics);
		// analytics, adManager and gameModule are told when the enabled sets change.
		this.didomiModule = new ConsentManager(activity, logger, appConfig, Arrays.asList(new SetChangeListener[]{analytics, adManager, gameModule}));
		notificationModule = new NotificationModule(activity, logger, appConfig, gameModule);
		ageManager = new AgeManager(activity);
	}

}
