/*
 * Shows an in-app notification in two steps chosen by mode. Mode 0 only forwards: it passes a
 * mode-1 copy of itself to k on the host's config object. Any other mode checks three gates in
 * order (app in background, device offline, webchat already open). On any hit it clears the host's
 * variants flag and logs, and otherwise it asks the Analytics store to show the notification. An
 * exception from any of these steps resets the host's in-app state for the message's origin,
 * message ID and conversation ID.
 */
package app.tasks;

import analytics.Analytics;

import app.cache.AppDataManager;
import cache.TimeWindow;

import ads.payload.ProductConfigManager;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import services.ServiceContainer;

import messages.ConnectorBackend;

import session.HelpshiftSession;

import app.device.DeviceUtils;

import logging.Logger;

public final class InAppNotificationTask implements Runnable {
    public final int mode;
    public final ProductConfigManager host;
    public final HelpshiftSession settings;
    public final ConnectorBackend message;
    public final Map extras;

    public InAppNotificationTask(ProductConfigManager host, HelpshiftSession settings, ConnectorBackend b, Map extras, int i) {
        this.mode = i;
        this.host = host;
        this.settings = settings;
        this.message = b;
        this.extras = extras;
    }

    @Override public final void run() {
        switch (mode){
            default:
                ConnectorBackend localMessage = message;
                final HelpshiftSession localSettings = settings;
                final Map localExtras = extras;
                ProductConfigManager manager = host;
                // The flag lives on the host, so clearing it here is visible to other code holding
                // the same manager.
                final AtomicBoolean ra = (AtomicBoolean) manager.variants;
                try {
                    if (localSettings.isAppInBackground) {
                        ra.set(false);
                        Logger.debug(null, "notifMngr", "Not showing in-app notification, app is in background");
                        return;
                    }
                    DeviceUtils deviceUtils = (DeviceUtils) manager.variablesMap;
                    if (!deviceUtils.isOnline()) {
                        ra.set(false);
                        Logger.debug(null, "notifMngr", "Not showing in-app notification, internet is not connected");
                        return;
                    }
                    if (localSettings.isWebchatOpen) {
                        ra.set(false);
                        Logger.debug(null, "notifMngr", "Not showing in-app notification, webchat is already open");
                        return;
                    }

                    Analytics docStore = (Analytics) manager.metadataStore;
                    AppDataManager appDataManager = (AppDataManager) manager.metadata;
                    ServiceContainer logger = (ServiceContainer) manager.logger;
                    // A new TimeWindow bound to the manager is built for each show attempt and
                    // passed in as the callback.
                    TimeWindow callback = new TimeWindow(manager, 27);
                    docStore.showInAppNotification(appDataManager, logger, localMessage, localExtras, callback);
                } catch (Exception ex) {
                    // The catch wraps the gate checks as well as the show call, so a failure in
                    // any of them ends in the reset.
                    String str = localMessage.messageId;
                    String str2 = localMessage.conversationId;
                    manager.resetInAppState(localMessage.origin, str, str2);
                }
                break;
            case 0:
                // The same host, session, message and extras travel into the mode-1 copy
                // unchanged.
                ProductConfigManager manager1 = host;
                ((com.google.firebase.messaging.r_2) manager1.config).k(new InAppNotificationTask(manager1, this.settings, this.message, this.extras, 1));
                break;
        }
    }
}
