package com.welmevel.sup.android;

import ads.AdManagerModule;
import app.audio.MediaManager;
import app.bridge2.IntegrationBridge;
import app.cache.EventLogger;
import app.callback.MultiCallbackHandler;
import app.persistence.NotificationModule;
import app.persistence.PreferenceStore;
import app.storage2.SessionModule;

import java.util.Arrays;

/**
 * Builds the component graph once. Order matters because each constructor receives components
 * created above it; for example, jsBridge must exist before soundManager, purchaseManager and
 * gameModule.
 */
public final class AppComponents {

	public final Logger2 logger;
	public final EventLogger eventLogger;
	public final PrefsStore userPreferences;
	public final IntegrationBridge notifier;
	public final JsBridge jsBridge;
	public final DidomiModule didomiModule;
	public final GameModule gameModule;
	public final SessionModule sessionModule;
	public final PreferenceStore adModule;
	public final Analytics analytics;
	public final PurchaseManager purchaseManager;
	public final MediaManager soundManager;
	public final SupService supService;
	public final NotificationModule notificationModule;
	public final MultiCallbackHandler consent;

	/**
	 * The parameter didomiModule is the MultiCallbackHandler, while the field of the same name is
	 * the DidomiModule built at the end. Likewise, the adModule parameter differs from
	 * this.adModule, and gameModule receives both.
	 */
	public AppComponents(MainActivity activity, MultiCallbackHandler didomiModule, AdManagerModule adModule) {
		logger = new Logger2();
		eventLogger = new EventLogger(logger);
		notifier = new IntegrationBridge();
		userPreferences = new PrefsStore(activity);
		this.consent = didomiModule;
		// configHolder is shared by analytics, supService and gameModule.
		ConfigHolder configHolder = new ConfigHolder();
		configHolder.callbacks = didomiModule;
		configHolder.isAndroidApp = didomiModule.getType().equals("android-app");
		jsBridge = new JsBridge(activity, logger);
		soundManager = new MediaManager(activity, jsBridge, logger);
		this.adModule = new PreferenceStore(activity, logger, didomiModule);
		analytics = new Analytics(activity, didomiModule, configHolder, userPreferences, logger, eventLogger, didomiModule);
		supService = new SupService(activity, didomiModule, analytics, configHolder, eventLogger);
		purchaseManager = new PurchaseManager(activity, analytics, jsBridge, consent);
		gameModule = new GameModule(activity, didomiModule, configHolder, analytics, purchaseManager, supService, userPreferences, soundManager, jsBridge, adModule, logger, eventLogger, this.adModule);
		sessionModule = new SessionModule(activity, didomiModule, gameModule, jsBridge, analytics);
		// analytics, the adModule parameter and gameModule are told when the enabled sets change.
		this.didomiModule = new DidomiModule(activity, logger, didomiModule, Arrays.asList(new SetChangeListener[]{analytics, adModule, gameModule}));
		notificationModule = new NotificationModule(activity, logger, didomiModule, gameModule);
	}

}
