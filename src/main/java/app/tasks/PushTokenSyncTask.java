/*
 * Sends a push-token request through ApiClient and reports the outcome. When notifyOnly is false,
 * a status from 200 to 300 reports true to the SettingsParser callback and any other status
 * reports false. In that same case, an ApiException reports false, routes the error code to an
 * auth-token message on the config's provider or to the polling policy, and is logged. When
 * notifyOnly is true, the response is ignored and failures are only logged as a deregister error.
 */
package app.tasks;

import app.cache.AppDataManager;

import network.ApiClient;

import app.persistence.PersistedStateHolder;

import settings.PollingPolicy;
import settings.SettingsParser;

import api.ApiResponse;

import errors.ApiException;
import errors.ErrorCode;
import errors.ErrorType;

import logging.Logger;

public final class PushTokenSyncTask implements Runnable {
    public final AppDataManager config;
    public final ApiClient client;
    public final PersistedStateHolder request;
    public final boolean notifyOnly;
    public final SettingsParser callback;
    public final PollingPolicy pushHandler;

    public PushTokenSyncTask(AppDataManager config, ApiClient client, PersistedStateHolder request, boolean z, SettingsParser callback, PollingPolicy pushHandler) {
        this.config = config;
        this.client = client;
        this.request = request;
        this.notifyOnly = z;
        this.callback = callback;
        this.pushHandler = pushHandler;
    }

    @Override public final void run() {
        ApiClient localCNRAPI = this.client;
        PersistedStateHolder localKeyValueStore = this.request;
        boolean localShouldUpdatePlatform = this.notifyOnly;
        SettingsParser localCallback = this.callback;
        try {
            ApiResponse response = localCNRAPI.execute(localKeyValueStore);
            if (!localShouldUpdatePlatform) {
                int code = response.statusCode;
                // The range is inclusive at both ends: 204 and 300 give true, while 199 and 301
                // give false.
                localCallback.onSyncResult(Boolean.valueOf((code < 200 || code > 300) ? false : true));
            }
        } catch (ApiException error) {
            if (!localShouldUpdatePlatform) {
                // False is reported before the error routing, so the callback learns of the
                // failure even if a handler below throws.
                localCallback.onSyncResult(Boolean.FALSE);
                SettingsParser cbProvider = (SettingsParser) config.provider;
                ErrorType errorType = error.type;
                // Ordinals 7 and 8 go to onAuthTokenError with fixed messages, 9 and 10 go to the
                // polling policy, and all others are only logged; reordering the ErrorCode
                // constants changes this mapping.
                switch (((ErrorCode) errorType).ordinal()) {
                    case 7:
                        cbProvider.onAuthTokenError("missing user auth token");
                        break;
                    case 8:
                        cbProvider.onAuthTokenError("invalid user auth token");
                        break;
                    case 9:
                    case 10:
                        pushHandler.onApiError(errorType);
                        break;
                    default:
                        break;
                }
                Logger.error("pshTknManagr", "HSRootApiException in syncing push token", error);
            } else {
                Logger.error("pshTknManagr", "Network error for deregister push token request", error);
            }
        }
    }
}
