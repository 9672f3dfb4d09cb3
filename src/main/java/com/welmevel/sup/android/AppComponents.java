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

/**
 * Builds the component graph once. Order matters because each constructor receives components
 * created above it; for example, jsBridge must exist before soundManager, purchaseManager and
 * gameModule.
 */
public final class AppComponents {

	public final AppLogger logger;
	public final EventLogger eventLogger;
	public final PreferencesStore userPreferences;
	public final IntegrationBridge notifier;
	public final WebViewBridge jsBridge;
	public final ConsentManager didomiModule;
	public final GameModule gameModule;
	public final SessionModule sessionModule;
	public final PreferenceStore adModule;
	public final Analytics analytics;
	public final PurchaseHandler purchaseManager;
	public final MediaManager soundManager;
	public final GoogleSignInHelper supService;
	public final NotificationModule notificationModule;
	public final MultiCallbackHandler consent;
	public final AgeManager ageManager;

	/**
	 * The parameter didomiModule is the MultiCallbackHandler, while the field of the same name is
	 * the DidomiModule built at the end. Likewise, the adModule parameter differs from
	 * this.adModule, and gameModule receives both.
	 */
	public AppComponents(MainActivity activity, MultiCallbackHandler didomiModule, AdManager adModule) {
		logger = new AppLogger();
		eventLogger = new EventLogger(logger);
		notifier = new IntegrationBridge();
		userPreferences = new PreferencesStore(activity);
		this.consent = didomiModule;
		// configHolder is shared by analytics, supService and gameModule.
		SocialLoginSettings configHolder = new SocialLoginSettings();
		configHolder.target = didomiModule;
		configHolder.busy = didomiModule.getSource().equals("android-app");
		jsBridge = new WebViewBridge(activity, logger);
		soundManager = new MediaManager(activity, jsBridge, logger);
		this.adModule = new PreferenceStore(activity, logger, didomiModule);
		analytics = new Analytics(activity, didomiModule, configHolder, userPreferences, logger, eventLogger, didomiModule);
		supService = new GoogleSignInHelper(activity, didomiModule, analytics, configHolder, eventLogger);
		purchaseManager = new PurchaseHandler(activity, analytics, jsBridge, consent);
		gameModule = new GameModule(activity, didomiModule, configHolder, analytics, purchaseManager, supService, userPreferences, soundManager, jsBridge, adModule, logger, eventLogger, this.adModule);
		sessionModule = new SessionModule(activity, didomiModule, gameModule, jsBridge, analytics);
		// analytics, the adModule parameter and gameModule are told when the enabled sets change.
		this.didomiModule = new ConsentManager(activity, logger, didomiModule, Arrays.asList(new SetChangeListener[]{analytics, adModule, gameModule}));
		notificationModule = new NotificationModule(activity, logger, didomiModule, gameModule);
		ageManager = new AgeManager(activity);
	}

}
