/*
 * Applies a string payload from webchat to local storage or to the UI, with the target chosen by
 * an integer code fixed at construction. Most codes parse the payload as JSON and write the result
 * into preference stores reached through the handler's holder, service container or polling
 * policy. Parse failures are logged and not rethrown. Codes 3 and 4 treat local_storage_data as a
 * single JSON object that is pruned or merged key by key. Code 5 and the default forward to the
 * fragment held by a weak reference, and do nothing once that fragment has been collected.
 */
package app.webchat;

import app.persistence.PreferenceStore;

import com.helpshift.activities.HSMainActivity;

import config.ServiceContainer;

import data.Holder;

import events.WebchatEventHandler;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import logging.SdkLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import polling.PollingPolicy;

import util.StringUtils;

public final class WebchatMessageRunnable implements Runnable {

    public final int action;

    public final WebchatEventHandler handler;

    public final String payload;

    public WebchatMessageRunnable(WebchatEventHandler handler, String payload, int action) {
        this.action = action;
        this.handler = handler;
        this.payload = payload;
    }

    public final void run() {
        switch (this.action) {
            case 0:
                PreferenceStore genericStore = (PreferenceStore) ((Holder) this.handler.holder).store;
                String genericData = this.payload;
                // An empty or non-JSON payload is ignored without any log entry.
                if (!StringUtils.isEmpty(genericData) && app.persistence.JsonUtils.isValidJson(genericData)) {
                    try {
                        JSONObject dataObject = new JSONObject(genericData);
                        // Each setting is written only when present. An empty route string or a
                        // missing object leaves the stored value in place, so a partial update
                        // does not erase earlier settings.
                        String pollingRoute = Holder.optString("polling_route", dataObject);
                        if (StringUtils.isNotEmpty(pollingRoute)) {
                            genericStore.putString("polling_route", pollingRoute);
                        }
                        String pushTokenSyncRoute = Holder.optString("push_token_sync_route", dataObject);
                        if (StringUtils.isNotEmpty(pushTokenSyncRoute)) {
                            genericStore.putString("push_token_sync_route", pushTokenSyncRoute);
                        }
                        JSONObject networkHeaders = Holder.optJSONObject("network_headers", dataObject);
                        if (networkHeaders != null) {
                            genericStore.putString("network_headers", networkHeaders.toString());
                        }
                        JSONObject notificationContent = Holder.optJSONObject("notification_content", dataObject);
                        if (notificationContent != null) {
                            genericStore.putString("notification_content", notificationContent.toString());
                        }
                        JSONObject userDataKeyMapping = Holder.optJSONObject("user_data_key_mapping", dataObject);
                        if (userDataKeyMapping != null) {
                            genericStore.putString("user_data_key_mapping", userDataKeyMapping.toString());
                        }
                        // The logging config is stamped with the current epoch milliseconds under
                        // startTime, then stored under the separate key enableLoggingViaWebchat.
                        JSONObject loggingConfig = Holder.optJSONObject("enableLogging", dataObject);
                        if (loggingConfig != null) {
                            loggingConfig.put("startTime", System.currentTimeMillis());
                            genericStore.putString("enableLoggingViaWebchat", loggingConfig.toString());
                        }
                        return;
                    } catch (Exception e) {
                        SdkLog.error("genricDataMngr", "Unable to parse the generic sdk data", e);
                        return;
                    }
                } else {
                    return;
                }
            case 1:
                WebchatEventHandler eventHandler = this.handler;
                String actions = this.payload;
                try {
                    // The payload must be a JSON array of objects, each carrying actionType. A
                    // non-object entry or a missing actionType throws and stops the loop, while
                    // entries before it have already been handled.
                    JSONArray actionArray = new JSONArray(actions);
                    for (int i = 0; i < actionArray.length(); i++) {
                        JSONObject actionObject = actionArray.getJSONObject(i);
                        String actionType = actionObject.getString("actionType");
                        SdkLog.debug(null, "wbEvntHndlr", "Received action type " + actionType);
                        // Action types are matched ignoring case, and unknown types are only
                        // logged.
                        if ("authTokenUpdate".equalsIgnoreCase(actionType)) {
                            eventHandler.handleAuthTokenUpdate(actionObject);
                        } else if ("refreshTokenExpired".equalsIgnoreCase(actionType)) {
                            ((PollingPolicy) eventHandler.pollingPolicy).onRefreshTokenExpired();
                        }
                    }
                    return;
                } catch (Exception e) {
                    SdkLog.error("wbEvntHndlr", "Error in executing action updates from Webchat", e);
                    return;
                }
            case 2:
                ((ServiceContainer) this.handler.serviceContainer).saveConfig("webchat", this.payload);
                return;
            case 3:
                PreferenceStore deleteStore = (PreferenceStore) ((ServiceContainer) this.handler.serviceContainer).store;
                String deleteRequest = this.payload;
                // Deletion needs both a valid JSON request and existing stored data; otherwise
                // nothing changes.
                if (!StringUtils.isEmpty(deleteRequest) && app.persistence.JsonUtils.isValidJson(deleteRequest)) {
                    String storedData = ((com.facebook.a_2) deleteStore.storage).a("local_storage_data");
                    if (!StringUtils.isEmpty(storedData)) {
                        try {
                            // The request has the shape {"data": [keys]}. For example, data ["a"]
                            // applied to stored {"a":1,"b":2} leaves {"b":2}, and keys that are
                            // absent are skipped.
                            JSONArray keysToDelete = new JSONObject(deleteRequest).getJSONArray("data");
                            JSONObject storedObject = new JSONObject(storedData);
                            for (int i = 0; i < keysToDelete.length(); i++) {
                                String key = keysToDelete.getString(i);
                                if (storedObject.has(key)) {
                                    storedObject.remove(key);
                                }
                            }
                            // The result is written back only after every key has been processed,
                            // so a JSONException leaves the stored data unchanged.
                            deleteStore.putString("local_storage_data", storedObject.toString());
                            return;
                        } catch (JSONException e) {
                            SdkLog.error("ConfigMangr", "error in deleting local storage data", e);
                            return;
                        }
                    }
                    return;
                } else {
                    return;
                }
            case 4:
                PreferenceStore saveStore = (PreferenceStore) ((ServiceContainer) this.handler.serviceContainer).store;
                String newData = this.payload;
                if (!StringUtils.isEmpty(newData) && app.persistence.JsonUtils.isValidJson(newData)) {
                    try {
                        String storedData = ((com.facebook.a_2) saveStore.storage).a("local_storage_data");
                        // With existing data, the merge is shallow: incoming keys overwrite stored
                        // keys of the same name and all other keys are kept. For example, stored
                        // {"a":1,"b":2} plus {"b":3,"c":4} gives {"a":1,"b":3,"c":4}.
                        if (StringUtils.isNotEmpty(storedData)) {
                            JSONObject newObject = new JSONObject(newData);
                            JSONObject storedObject = new JSONObject(storedData);
                            Iterator<String> keys = newObject.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                storedObject.put(key, newObject.get(key));
                            }
                            saveStore.putString("local_storage_data", storedObject.toString());
                            return;
                        }
                        // When there is no stored data yet, the payload is stored as it is.
                        saveStore.putString("local_storage_data", newData);
                        return;
                    } catch (JSONException e) {
                        SdkLog.error("ConfigMangr", "error in storing local storage data", e);
                        return;
                    }
                } else {
                    return;
                }
            case 5:
                HelpCenterFragment helpCenterFragment = (HelpCenterFragment) ((WeakReference) this.handler.fragmentRef).get();
                if (helpCenterFragment != null) {
                    HSMainActivity mainActivity = helpCenterFragment.mainActivity;
                    if (mainActivity != null) {
                        // Code 5 passes the raw payload to the activity's h call, and is skipped
                        // when the activity is null.
                        mainActivity.h(this.payload);
                        return;
                    }
                    return;
                }
                return;
            case 6:
                String issueState = this.payload;
                PollingPolicy pollingPolicy = (PollingPolicy) this.handler.pollingPolicy;
                try {
                    // A missing issueExists counts as false. When it is true, the cached issue
                    // entry for the active user key is also removed from the shared issue cache.
                    boolean optBoolean = new JSONObject(issueState).optBoolean("issueExists", false);
                    pollingPolicy.keyValueStore.put(optBoolean, "show_chat_icon_in_helpcenter");
                    if (optBoolean) {
                        String userKey = PollingPolicy.activeUserKey(pollingPolicy.keyValueStore);
                        PollingPolicy.issueCache.remove(userKey);
                    }
                    return;
                } catch (Exception e) {
                    SdkLog.error("wbEvntHndlr", "error in getting the issue exist flag", e);
                    return;
                }
            default:
                // Any other code reports a webchat error and shows the error view with the payload
                // as its message.
                HelpCenterFragment errorFragment = (HelpCenterFragment) ((WeakReference) this.handler.fragmentRef).get();
                if (errorFragment != null) {
                    String errorMessage = this.payload;
                    SdkLog.error("HSChatFragment", "Received onWebchatError event with error message: " + errorMessage, null);
                    errorFragment.showErrorView(errorMessage);
                    return;
                }
                return;
        }
    }
}
