/*
 * Runs one webchat event reaction, chosen by an integer code fixed at construction, against state
 * reached through the event handler. Codes 0, 1 and the default act on the help-center fragment
 * held by the handler's weak reference, and do nothing once that fragment has been collected.
 * Codes 2 to 4 work on the handler's scheduled task and polling policy instead. Code 1 does the
 * most: it hides the placeholder views and zeroes the unread counters. It may then report a failed
 * migration, and it pushes keyboard, orientation, network and load-time state into the page
 * through JavaScript.
 */
package app.webchat;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import app.persistence.PreferenceStore;

import com.facebook.appevents.n_2;
import com.helpshift.activities.HSMainActivity;

import core.HelpshiftSession;

import events.WebchatEventHandler;

import java.lang.ref.WeakReference;

import logging.SdkLog;

import migration.Migrator;

import org.json.JSONArray;
import org.json.JSONObject;

import polling.PollingPolicy;

import tasks.ScheduledTask;

import util.StringUtils;

public final class WebchatActionRunnable implements Runnable {

    public final int action;

    public final WebchatEventHandler handler;

    public WebchatActionRunnable(WebchatEventHandler handler, int action) {
        this.action = action;
        this.handler = handler;
    }

    public final void run() {
        switch (this.action) {
            case 0:
                // The close event goes through the activity's back-press handling, and it is
                // skipped when the fragment has no activity.
                HelpCenterFragment closedFragment = (HelpCenterFragment) ((WeakReference) this.handler.fragmentRef).get();
                if (closedFragment != null) {
                    SdkLog.debug(null, "HSChatFragment", "onWebchatClosed");
                    HSMainActivity mainActivity = closedFragment.mainActivity;
                    if (mainActivity != null) {
                        mainActivity.onBackPressed();
                        return;
                    }
                    return;
                }
                return;
            case 1:
                HelpCenterFragment loadedFragment = (HelpCenterFragment) ((WeakReference) this.handler.fragmentRef).get();
                if (loadedFragment != null) {
                    SdkLog.debug(null, "HSChatFragment", "onWebchatLoaded");
                    // Once the page has loaded, the loading, error and retry views are all hidden.
                    loadedFragment.loadingView.setVisibility(View.GONE);
                    loadedFragment.errorView.setVisibility(View.GONE);
                    loadedFragment.retryView.setVisibility(View.GONE);
                    Context context = loadedFragment.getContext();
                    if (context != null) {
                        n_2.b(context, HSMainActivity.class.getName());
                    }
                    // Both unread counters, the push counter included, are stored as zero once the
                    // chat has loaded.
                    Integer zero = Integer.valueOf(0);
                    HelpshiftSession.instance.userManager.keyValueStore.put(zero, "unread_count");
                    HelpshiftSession.instance.userManager.keyValueStore.put(zero, "push_unread_count");
                    Migrator migrator = HelpshiftSession.instance.migrator;
                    String migrationLog = "";
                    // The whole migration check is skipped when mig_log_synced_with_webchat is
                    // already true. Migration states 0 and 1 produce no log, and any other state
                    // builds a FAILED report; in all other paths migrationLog stays empty.
                    if (!((SharedPreferences) migrator.prefs).getBoolean("mig_log_synced_with_webchat", false)) {
                        int migrationState = ((SharedPreferences) migrator.prefs).getInt("migration_state", 0);
                        if (migrationState != 1) {
                            if (migrationState != 0) {
                                // Report a failed migration to webchat together with the stored error logs.
                                try {
                                    String errorLogs = ((SharedPreferences) migrator.prefs).getString("error_logs", "");
                                    // Missing or empty stored logs become an empty JSON array, so
                                    // the JSONArray parse still succeeds.
                                    if (StringUtils.isEmpty(errorLogs)) {
                                        errorLogs = "[]";
                                    }
                                    JSONArray logArray = new JSONArray(errorLogs);
                                    JSONObject logObject = new JSONObject();
                                    logObject.put("migration_state", "FAILED");
                                    logObject.put("did", ((com.facebook.a_2) ((PreferenceStore) migrator.store).storage).a("hs_did"));
                                    logObject.put("logs", logArray);
                                    migrationLog = logObject.toString();
                                } catch (Exception e) {
                                    // A malformed error_logs value lands here before migrationLog
                                    // is assigned, so nothing is sent to the page.
                                    Log.e("Helpshift_Migrator", "Error getting error logs for migration");
                                }
                            }
                        }
                    }
                    // The JSON report is wrapped in single quotes inside a script call, giving for
                    // example Helpshift('sdkxMigrationLog', '{"migration_state":"FAILED",...}' ).
                    if (StringUtils.isNotEmpty(migrationLog)) {
                        StringBuilder migrationScript = new StringBuilder();
                        migrationScript.append("Helpshift('sdkxMigrationLog', '");
                        migrationScript.append(migrationLog);
                        migrationScript.append("' ) ");
                        loadedFragment.executeJavascript(migrationScript.toString(), null);
                    }
                    // The page receives the fragment's last known keyboard state, the current
                    // configuration orientation, and online or offline as reported by the network
                    // monitor.
                    loadedFragment.sendKeyboardState(loadedFragment.keyboardVisible);
                    loadedFragment.sendOrientation(loadedFragment.getResources().getConfiguration().orientation);
                    loadedFragment.sendNetworkState(HelpshiftSession.instance.networkMonitor.isOnline() ? "online" : "offline");
                    // The native load time is sent only when the fragment has recorded a non-empty
                    // value.
                    if (StringUtils.isNotEmpty(loadedFragment.nativeLoadTime)) {
                        StringBuilder loadTimeScript = new StringBuilder();
                        loadTimeScript.append("Helpshift('nativeLoadTime','");
                        loadTimeScript.append(loadedFragment.nativeLoadTime);
                        loadTimeScript.append("');");
                        loadedFragment.executeJavascript(loadTimeScript.toString(), null);
                        return;
                    }
                    return;
                }
                return;
            case 2:
                ((ScheduledTask) this.handler.scheduledTask).execute();
                return;
            case 3:
                ((PollingPolicy) this.handler.pollingPolicy).keyValueStore.put(Boolean.TRUE, "push_token_synced");
                return;
            case 4:
                // Code 4 resets anonymous-user data in the user store. It passes the
                // anon_user_id_map key to the storage's c call, stores anon_user_data as an empty
                // JSON object and saves an empty array.
                PreferenceStore userPreferences = (PreferenceStore) ((PollingPolicy) this.handler.pollingPolicy).userStore.preferences;
                ((com.facebook.a_2) userPreferences.storage).c("anon_user_id_map");
                userPreferences.putString("anon_user_data", "{}");
                userPreferences.saveArray(new JSONArray());
                return;
            default:
                // Any other code is handled as an authentication failure and shows the error view
                // with an empty message.
                HelpCenterFragment failedFragment = (HelpCenterFragment) ((WeakReference) this.handler.fragmentRef).get();
                if (failedFragment != null) {
                    SdkLog.error("HSChatFragment", "Received onUserAuthenticationFailure event", null);
                    failedFragment.showErrorView("");
                    return;
                }
                return;
        }
    }
}
