/*
 * Abstract base activity that hosts the game's web client in a WebView and ties native services
 * (sign-in, push, support chat, consent, age signals, billing, sound) to the Android lifecycle.
 * onCreate sets up these SDKs from string and boolean resources, and each lifecycle callback then
 * tells the web client through the bridge (only once it reports ready), starts or stops the native
 * action-queue timer, and remounts or releases sound and billing. Launch, deep-link and push
 * intents flow through onNewIntent, HandleDeepLink and applyUriParameters, which set the custom
 * base URL, the environment stage and extra URL parameters that getBaseURL and the game module
 * read later. onClientReady marks the bridge ready and delivers push data that arrived before the
 * client could take it. appContext is never assigned in this class, so the subclass's initialize()
 * must set it before onCreate reads it.
 */
package com.welmevel.sup.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import common.ChannelConfigurator;
import app.cache.DeferredTask;
import common.ModuleCallbacks;

import modules.AgeManager;
import app.persistence.PreferenceStore;
import app.persistence.TaggedHolder;

import app.storage2.SessionModule;

import app.bridge2.IntegrationBridge;
import app.callback.MultiCallbackHandler;

import app.audio.AudioLoadException;
import app.audio.MediaManager;
import app.audio.SoundPlayer;

import billing.BillingServiceBase;

import timing.HandlerTimer;

import support.HelpshiftSession;

import helpdesk.HelpshiftUi;

import stats.TimingRegistry;

import pushsdk.CleverTapWrapper;
import pushsdk.LifecycleCallbacks;
import pushsdk.LifecycleRegistry;

import pushcallbacks.CallbackRegistry;

import environment.EnvironmentConfig;

import agecheck.AgeCheckCallback;
import agecheck.AgeCheckClient;
import agecheck.AgeCheckException;

import agerequest.ResultHolder;

import supportinit.SupportInstaller;

import com.welmevel.sup.android.actionqueue.SupNativeActionQueue;

import com.android.billingclient.api.BillingClient;
import com.applovin.impl.NotificationDataRunnable;
import com.doradogames.conflictnations.worldwar3.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.internal.playcore_age_signals.zzo;
import com.google.android.gms.internal.playcore_age_signals.zzr;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import io.didomi.sdk.Didomi;
import io.didomi.sdk.DidomiInitializeParameters;
import io.didomi.sdk.vn;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SupMainActivity extends AppCompatActivity {

    /**
     * Full class name, used as the log tag for the lifecycle banner lines and the Helpshift debug
     * output.
     */
    private static final String DEBUG_TAG = SupMainActivity.class.getName();
    public static final int NO_FLAGS = 0x0;

    /**
     * System UI visibility flags reapplied in onWindowFocusChanged and RemoveSoftNavigationBar;
     * the constructor sets the default and onCreate may replace it when native keyboard handling
     * is enabled.
     */
    int removeNavBarFlags;
    /**
     * Shared registry of all modules (game, bridge, analytics, billing, sound, session, support);
     * nearly every method here reads it, so it must be non-null before onCreate continues past
     * initialize().
     */
    public AppComponents appContext;
    /**
     * Environment chosen by the last deep link that carried a query; null until then, and
     * getBaseURL only rewrites the host when it is set.
     */
    public EnvironmentConfig machine;

    /**
     * Single background thread owned by this activity; onDestroy shuts it down with shutdownNow,
     * which drops any queued tasks.
     */
    final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Base URL override taken from a deep link; applyUriParameters clears and re-sets it on every
     * link that has a query, and getBaseURL prefers it over the webview_url resource.
     */
    protected String customBaseURL = null;
    /**
     * Foreground flag: true from onCreate until onResume or onStart, and set again by onPause,
     * onStop and onDestroy; onClientReady reads it to decide whether to start purchase polling.
     */
    private boolean isInBackground = false;
    /**
     * Number of WebView re-creations done by restartMainWebView; it is private and nothing in this
     * class resets it.
     */
    private int rendererCrashCounter = 0;

    /**
     * Maximum re-creations; once the counter reaches it, restartMainWebView tears the WebView down
     * without building a new one.
     */
    private final int WEBVIEW_RECOVER_LIMIT = 3;

    /**
     * Starts with the default navigation-bar flags; onCreate may switch to the keyboard-handling
     * set before the first focus change applies them.
     */
    public SupMainActivity() {
        this.removeNavBarFlags = 5894;
    }

    /**
     * Dispatches activity results in two stages: first to the callback manager held by the sign-in
     * service, then, for the Google sign-in request code, to the Google result handling that loads
     * the SSO URL.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);

        GoogleSignInHelper supService = appContext.supService;
        com.facebook.internal.h_2 callbackManager = supService.callbackManager;
        if (callbackManager != null) {
            // The per-instance callback map keyed by request code is tried first; only when it has
            // no entry does the shared static map, read under its lock, get a chance.
            com.facebook.internal.g_2 callback = callbackManager.a.get(requestCode);
            if (callback != null) {
                callback.a(responseCode, data);
            } else {
                com.facebook.internal.g_2 staticCallback;
                synchronized (com.facebook.internal.h_2.b) {
                    staticCallback = com.facebook.internal.h_2.c.get(requestCode);
                }
                if (staticCallback != null) {
                    staticCallback.a(responseCode, data);
                }
            }
        }

        if (requestCode == GoogleSignInHelper.GOOGLE_SIGN_IN_REQUEST_CODE) {
            final MainActivity self = supService.activity;
            final Analytics analytics = supService.analytics;
            // On success the server auth code is appended to the SSO URL together with the current
            // deep-link parameters and title ID, and the URL is loaded through postURLLoad so it
            // runs on the WebView's thread.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                String authCode = account.getServerAuthCode();
                analytics.trackLogin("google", "success");
                String url =  supService.getSsoUrl() + "&" + self.getDeepLinkParameters() + "&eID=sso&ref=googleSignIn&titleID=" + ((MainActivity) supService.appConfig.target).getString(R.string.title_id) + "&code=" + authCode;
                self.postURLLoad(url);
            } catch (ApiException e) {
                // The ApiException status code indicates the detailed failure reason.
                // Please refer to the GoogleSignInStatusCodes class reference for more information.
                self.appContext.logger.w("com.welmevel.sup.android.x", "signInResult:failed code=" + e.getStatusCode() + " " + GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode()));
                // Only the three listed status codes are tracked in analytics, and only a plain
                // sign-in failure is recorded as an exception; any other code is just logged
                // above.
                switch (e.getStatusCode()){
                    case GoogleSignInStatusCodes.SIGN_IN_FAILED:
                        analytics.trackLogin("google", "error");
                        self.recordException(e);
                        break;
                    case GoogleSignInStatusCodes.SIGN_IN_CANCELLED:
                        analytics.trackLogin("google", "cancel");
                        break;
                    case GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS:
                        analytics.trackLogin("google", "in progress");
                        break;
                }
            }
        }
        appContext.purchaseManager.getBillingService();
    }

    /**
     * Sets up the native SDKs once per activity instance; the subclass's initialize() runs first
     * because every later step reads appContext.
     */
    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize();
        appContext.logger.i(DEBUG_TAG, "---------------- onCreate ----------------");

        // Push SDK setup is skipped entirely when the clevertap_account_id resource is empty; any
        // exception inside is logged so it cannot abort onCreate.
        if (hasCleverTapIntegration()) {
            PreferenceStore cleverTapModule = appContext.cleverTapModule;
            Activity activity = (MainActivity) cleverTapModule.first;
            Log.d("d3.e", "init CleverTap");
            try {
                Application application = activity.getApplication();
                if (application == null) {
                    com.facebook.internal.e0_2.g("Application instance is null/system API is too old");
                } else if (LifecycleRegistry.registered) {
                    com.facebook.internal.e0_2.i("Lifecycle callbacks have already been registered");
                } else {
                    LifecycleRegistry.registered = true;
                    LifecycleCallbacks lifecycleCallbacks = LifecycleRegistry.callbacks;
                    // Unregistering before registering keeps the same callbacks object from being
                    // attached twice to the application.
                    application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                    application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
                    com.facebook.internal.e0_2.g("Activity Lifecycle Callback successfully registered");
                }
                CleverTapWrapper clevertap = CleverTapWrapper.getInstance(((MainActivity) cleverTapModule.first).getApplicationContext());
                CallbackRegistry callbackRegistry = clevertap.api.callbackRegistry;
                // The same module object receives both push and click events from the callback
                // registry.
                callbackRegistry.pushListener = cleverTapModule;
                callbackRegistry.clickListener = cleverTapModule;
                CleverTapWrapper.integrationBridge = new IntegrationBridge();
                // Extras of the launching intent are handed to the push handler so a notification
                // that started the app is processed; later notifications arrive through
                // onNewIntent.
                if (activity.getIntent() != null && activity.getIntent().getExtras() != null) {
                    Bundle extras = activity.getIntent().getExtras();
                    clevertap.api.pushHandler.handleExtras(extras);
                }
                FirebaseMessaging.c().e().addOnCompleteListener(new TaskCompleteListener(1, cleverTapModule, clevertap));
            } catch (Exception e) {
                Log.e("d3.e", "init CleverTap error", e);
            }
        }

        // The support SDK is installed only when its app ID resource is non-empty; the forced
        // language is applied right after, and setSupportLanguage ignores empty values and
        // uninitialized sessions.
        if (hasNativeUserSupportSystem()) {
            AppCompatActivity activity = (MainActivity) appContext.appConfig.target;
            Log.i(DEBUG_TAG, "initializeHelpshift with app key: " + activity.getResources().getString(R.string.helpshift_app_id)
                    + ", and domain: " + activity.getResources().getString(R.string.helpshift_domain));
            HashMap<String, Object> installConfig = new HashMap<>();
            installConfig.put("enableInAppNotification", Boolean.TRUE);
            SupportInstaller.install(getApplication(), activity.getResources().getString(R.string.helpshift_app_id),
                    activity.getResources().getString(R.string.helpshift_domain), installConfig);
            setSupportLanguage(activity.getResources().getString(R.string.forced_support_language_short));
        }

        // The allow_rotation resource chooses between free orientation and fixed portrait for the
        // whole activity.
        if (((MainActivity) appContext.appConfig.target).getResources().getBoolean(R.bool.allow_rotation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (((MainActivity) appContext.appConfig.target).getResources().getBoolean(R.bool.has_native_keyboard_handling)) {
            removeNavBarFlags = 4102;
        }
        // The activity counts as background until onResume or onStart clears the flag.
        setInBackground(true);

        // request the age signals and hand the result to the age manager
        AgeManager ageManager = appContext.ageManager;
        Log.d("d3.i", "Age Manager | initialize");
        // Builds the age-signal request: with no service the task fails with code -2, below the
        // required Play services version it fails with code -6, otherwise the service call
        // completes the task asynchronously.
        Context applicationContext = ageManager.activity.getApplicationContext();
        AgeCheckClient ageCheckClient = new AgeCheckClient(applicationContext);
        ResultHolder resultHolder = new ResultHolder();
        zzo service = ageCheckClient.service;
        Task task;
        if (service != null) {
            if (zzr.zza(applicationContext) < 82380000) {
                AgeCheckClient.logger.zza("onError(%d)", -6);
                task = Tasks.forException(new AgeCheckException(-6, 0));
            } else {
                TaskCompletionSource source = new TaskCompletionSource<>();
                service.zzt(new AgeCheckCallback(ageCheckClient, source, source, resultHolder), source);
                task = source.getTask();
            }
        } else {
            AgeCheckClient.logger.zza("onError(%d)", -2);
            task = Tasks.forException(new AgeCheckException(-2, 0));
        }
        // Only a success listener is attached, so the age manager hears nothing when the task
        // fails; the failure is visible only in the client logger output.
        task.addOnSuccessListener(new ModuleCallbacks(ageManager, 5));

        // The consent SDK is initialized with the API key and notice ID from resources; the ready
        // callback goes to the consent module, and any exception is recorded instead of crashing
        // onCreate.
        if (appContext.appConfig.isDidomiEnabled()) {
            ConsentManager privacyManager = appContext.didomiModule;
            AppCompatActivity resourcesActivity = (MainActivity) privacyManager.appConfig.target;
            MainActivity mainActivity = privacyManager.activity;
            try {
                Log.d("com.welmevel.sup.android.n", "Didomi | initialize");
                Didomi.getInstance()
                        .initialize(mainActivity.getApplication(),
                        new DidomiInitializeParameters(resourcesActivity.getResources().getString(R.string.didomi_api_key), null, null,
                        null, false, null, resourcesActivity.getResources().getString(R.string.didomi_notice_id), null, false));
                Didomi.getInstance().onReady(new ModuleCallbacks(privacyManager, 7));
            } catch (Exception e) {
                mainActivity.recordException("Error while initializing the Didomi SDK", e);
            }
        }

        // Notification channels exist only from API 26, so older devices skip channel creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                NotificationChannel channel = NotificationHelper.createGeneralChannel();
                ChannelConfigurator.configure(channel);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * The back key is always consumed: inside play.php or game.php the web client decides what to
     * do, elsewhere the WebView goes back in its history, and with no WebView nothing happens, so
     * back never finishes the activity through the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            GameModule game = appContext.gameModule;
            WebView webView = game.webView;
            if (webView != null) {
                String url = webView.getUrl();
                // inside the game the client handles the back button itself
                if (url != null && (url.contains("play.php") || url.contains("game.php"))) {
                    game.bridge.callNativeAppInterface("handleBackButtonClick", null, null);
                } else {
                    game.webView.goBack();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Joins the offers into a JSON array string for the client; two offers give "[o1,o2]" and an
     * empty list gives "[]".
     */
    public void onNativeOffersReceived(List<JSONObject> offers) {
        WebViewBridge bridge = appContext.jsBridge;
        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < offers.size(); i++) {
            builder.append(offers.get(i));
            // The comma is skipped after the last element so the array stays valid JSON.
            if (i != offers.size() - 1) {
                builder.append(",");
            }
        }
        bridge.callNativeAppInterface("onNativeOffersReceived", builder.append("]").toString(), null);
    }

    /**
     * Forwards focus changes to a ready client, saves the asset database when focus is lost, and
     * reapplies the system UI flags because the system can show the bars again on focus changes.
     */
    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        GameModule game = appContext.gameModule;
        WebViewBridge bridge = game.bridge;
        if (bridge != null && bridge.clientReady)
            bridge.callNativeAppInterface("onWindowFocusChanged", String.valueOf(focus), null);
        if (!focus)
            game.assetCache.saveAssetDb();
        getWindow().getDecorView().setSystemUiVisibility(removeNavBarFlags);
        if(focus)
            appContext.analytics.setLastUserAction("open");
        else
            appContext.analytics.setLastUserAction("close");
    }

    /**
     * Brings the app back to the foreground: clears notifications, re-registers the network
     * receiver, resumes WebView, timer, sound and billing, then clears the background flag.
     */
    @Override
    public void onResume() {
        appContext.logger.i(DEBUG_TAG, "---------------- onResume ----------------");
        super.onResume();
        appContext.analytics.setLastUserAction("open");

        // cancel all pushnotifications
        Context context = appContext.sessionModule.activity.getApplicationContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification of the app is cancelled once the user is back in it.
        notificationManager.cancelAll();

        // register utility objects stopped in onPause()
        GameModule gameModule = appContext.gameModule;
        // A fresh receiver is created on each resume and unregistered in onPause; the two calls
        // must stay paired, since Android throws when an unregistered receiver is removed.
        gameModule.networkReceiver = new com.facebook.internal.d_2(gameModule, 4);
        gameModule.activity.registerReceiver(gameModule.networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        // resume/alert Web View and JS land
        if(gameModule.webView != null)
            gameModule.webView.onResume();
        WebViewBridge bridge = gameModule.bridge;
        if (bridge != null && bridge.clientReady)
            bridge.callNativeAppInterface("onResume", null, null);

        // (re-)start tasks scheduler
        SupNativeActionQueue supNativeActionQueue = gameModule.actionQueue;
        if (supNativeActionQueue != null) {
            HandlerTimer timer = supNativeActionQueue.timer;
            // The running check keeps onStart and onResume, which both run on a normal return,
            // from posting two timer loops.
            if (!timer.running) {
                timer.running = true;
                timer.handler.postDelayed(new com.ironsource.adapters.applovin.a_2(timer, 21), timer.interval);
            }
        }

        // resume sound manager
        MediaManager soundManager = appContext.soundManager;
        soundManager.enabled = true;
        // A track that fails to remount is reported to the client with error code 2 and recorded,
        // and the loop continues with the remaining tracks.
        for (SoundPlayer player : soundManager.tracks.values()) {
            try {
                player.remount();
            } catch (AudioLoadException e) {
                soundManager.bridge.sendSoundError(2, e.getMessage());
                soundManager.activity.recordException(e.getMessage(), e);
            }
        }

        // resume billing
        BillingServiceBase billingServiceBase = appContext.purchaseManager.getBillingService();
        BillingClient billingClient = billingServiceBase.billingClient;
        // A missing client maps to -1 and so always triggers initBillingClient; with a client, it
        // is re-initialized only when the reported state equals -1.
        boolean disconnectedFlag = (billingClient != null ? billingClient.getConnectionState() : -1) == -1;
        if (disconnectedFlag)
            billingServiceBase.initBillingClient();

        setInBackground(false);
    }

    /**
     * Reverses onResume in the opposite order and calls super last, after the client has been told
     * and the asset database saved.
     */
    @Override
    public void onPause() {
        appContext.logger.i(DEBUG_TAG, "---------------- onPause ----------------");
        GameModule gameModule = appContext.gameModule;
        // unregister all broadcast receivers to avoid leaks
        gameModule.activity.unregisterReceiver(gameModule.networkReceiver);

        // alert and stop Web View land
        WebViewBridge bridge = gameModule.bridge;
        if (bridge != null && bridge.clientReady)
            bridge.callNativeAppInterface("onPause", null, null);
        if(gameModule.webView != null)
            gameModule.webView.onPause();

        // The asset database is saved on every pause, so cached asset state survives if the
        // process is killed in the background.
        gameModule.assetCache.saveAssetDb();

        // stop tasks scheduler
        SupNativeActionQueue supNativeActionQueue = gameModule.actionQueue;
        if (supNativeActionQueue != null) {
            HandlerTimer timer = supNativeActionQueue.timer;
            // Removing every callback and message drops the pending timer tick, and running=false
            // lets onResume or onStart post a new one.
            timer.handler.removeCallbacksAndMessages(null);
            timer.running = false;
        }

        appContext.analytics.setLastUserAction("close");
        setInBackground(true);

        super.onPause();
    }

    /**
     * Installs the uncaught-exception wrapper on each start, then mirrors onResume for the timer,
     * sound and billing and registers the push message receiver.
     */
    @Override
    public void onStart() {
        Thread.UncaughtExceptionHandler systemDefaultExc = Thread.getDefaultUncaughtExceptionHandler();
        // If a wrapper from an earlier start is installed, its inner handler is reused, so
        // repeated starts replace the wrapper instead of nesting one inside another.
        if (systemDefaultExc instanceof ExceptionHandlerWrapper)
            systemDefaultExc = ((ExceptionHandlerWrapper) systemDefaultExc).defaultHandler;
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandlerWrapper(this, systemDefaultExc));
        super.onStart();
        appContext.logger.i(DEBUG_TAG, "---------------- onStart ----------------");
        SessionModule sessionModule = appContext.sessionModule;
        // Local broadcasts with the MyOnMessageReceivedIntent action reach the session module only
        // between onStart and onStop, where it is unregistered.
        LocalBroadcastManager.getInstance(sessionModule.activity)
                .registerReceiver(sessionModule.messageReceiver, new IntentFilter("MyOnMessageReceivedIntent"));
        GameModule game = appContext.gameModule;
        WebViewBridge bridge = game.bridge;
        if (bridge != null && bridge.clientReady)
            bridge.callNativeAppInterface("onStart", null, null);
        // start tasks scheduler
        SupNativeActionQueue supNativeActionQueue = game.actionQueue;
        if (supNativeActionQueue != null) {
            HandlerTimer timer = supNativeActionQueue.timer;
            if (!timer.running) {
                timer.running = true;
                timer.handler.postDelayed(new com.ironsource.adapters.applovin.a_2(timer, 21), timer.interval);
            }
        }
        appContext.analytics.setLastUserAction("open");

        // resume sound manager
        MediaManager soundManager = appContext.soundManager;
        soundManager.enabled = true;
        for (SoundPlayer player : soundManager.tracks.values()) {
            try {
                player.remount();
            } catch (AudioLoadException e) {
                soundManager.bridge.sendSoundError(2, e.getMessage());
                soundManager.activity.recordException(e.getMessage(), e);
            }
        }

        // resume billing
        BillingServiceBase billingServiceBase = appContext.purchaseManager.getBillingService();
        BillingClient billingClient = billingServiceBase.billingClient;
        boolean disconnectedFlag = (billingClient != null ? billingClient.getConnectionState() : -1) == -1;
        if (disconnectedFlag)
            billingServiceBase.initBillingClient();

        setInBackground(false);
    }

    /**
     * Stops foreground work: tells the client, saves assets, stops the timer, drops the message
     * receiver, releases all sound and closes the billing connection, which onStart later reopens
     * through its connection-state check.
     */
    @Override
    public void onStop() {
        appContext.logger.i(DEBUG_TAG, "---------------- onStop ----------------");
        GameModule gameModule = appContext.gameModule;
        WebViewBridge bridge = gameModule.bridge;
        if (bridge != null && bridge.clientReady)
            bridge.callNativeAppInterface("onStop", null, null);

        gameModule.assetCache.saveAssetDb();

        // stop task scheduler
        SupNativeActionQueue supNativeActionQueue = gameModule.actionQueue;
        if (supNativeActionQueue != null) {
            HandlerTimer timer = supNativeActionQueue.timer;
            timer.handler.removeCallbacksAndMessages(null);
            timer.running = false;
        }

        SessionModule sessionModule = appContext.sessionModule;
        LocalBroadcastManager.getInstance(sessionModule.activity)
                .unregisterReceiver(sessionModule.messageReceiver);
        appContext.analytics.setLastUserAction("close");

        // Disable and flush sound resources
        MediaManager soundManager = appContext.soundManager;
        soundManager.enabled = false;
        // Sound resources are released rather than paused; the next onStart or onResume rebuilds
        // them by remounting every track.
        soundManager.releaseAll();

        // close billing connection
        BillingServiceBase billingServiceBase = appContext.purchaseManager.getBillingService();
        billingServiceBase.endBillingClientConnection();

        setInBackground(true);

        super.onStop();
    }

    /**
     * Final teardown; unlike restartMainWebView it leaves the action queue object in place after
     * shutting down its executor.
     */
    @Override
    public void onDestroy() {
        appContext.logger.i(DEBUG_TAG, "---------------- onDestroy ----------------");
        appContext.analytics.setLastUserAction("close");

        GameModule gameModule = appContext.gameModule;
        WebViewBridge bridge = gameModule.bridge;
        if (bridge != null && bridge.clientReady)
            bridge.callNativeAppInterface("onDestroy", null, null);

        gameModule.assetCache.saveAssetDb();

        // stop all timers
        SupNativeActionQueue supNativeActionQueue = gameModule.actionQueue;
        if (supNativeActionQueue != null) {
            HandlerTimer timer = supNativeActionQueue.timer;
            timer.handler.removeCallbacksAndMessages(null);
            timer.running = false;
            supNativeActionQueue.executor.shutdownNow();
        }
        BillingServiceBase billingServiceBase = appContext.purchaseManager.getBillingService();
        billingServiceBase.endBillingClientConnection();

        // unregister all callbacks
        QueueData accessTokenTracker = appContext.supService.accessTokenTracker;
        // The flag records whether the token receiver is registered, so it is unregistered only
        // once and never when it was not registered.
        if (accessTokenTracker.flag) {
            ((LocalBroadcastManager) accessTokenTracker.second).unregisterReceiver((com.facebook.internal.d_2) accessTokenTracker.first);
            accessTokenTracker.flag = false;
        }
        // Disable and flush sound resources
        MediaManager soundManager = appContext.soundManager;
        soundManager.enabled = false;
        soundManager.releaseAll();

        // terminate the threads pool
        executorService.shutdownNow();

        setInBackground(true);
        super.onDestroy();
    }

    /**
     * Only logs the new orientation; other configuration values pass to super unchanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        appContext.logger.i(DEBUG_TAG, "---------------- onConfigurationChanged ----------------");
        super.onConfigurationChanged(newConfig);
        if (newConfig != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                appContext.logger.i(DEBUG_TAG, "Orientation Change: Landscape");
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                appContext.logger.i(DEBUG_TAG, "Orientation Change: Portrait");
            }
        }
    }

    /**
     * Handles intents delivered to the running activity: push extras go to the push handler first,
     * then a deep link wins over push routing and reloads the game URL.
     */
    @Override
    public void onNewIntent(Intent intent) {
        appContext.logger.i(DEBUG_TAG, "onNewIntent");

        super.onNewIntent(intent);

        final CleverTapWrapper clevertap = CleverTapWrapper.getInstance(((MainActivity)appContext.cleverTapModule.first).getApplicationContext());
        // The push handler sees every intent with extras, whether or not it is a deep link.
        if(clevertap != null)
            if (intent.getExtras() != null) {
                Bundle extras = intent.getExtras();
                clevertap.api.pushHandler.handleExtras(extras);
            }

        if(this.HandleDeepLink(intent)) {// open web content defined in URL parameter
            appContext.gameModule.loadGameUrl();
            return;
        }

        SessionModule sessionModule = appContext.sessionModule;
        // Push data is applied at once only if the ready client already shows the requested game
        // and no extra parameters came; otherwise the game URL is reloaded, or the data is kept
        // for onClientReady.
        if(sessionModule.isPushIntent(intent)) {
            HashMap<String, String> parameters = SessionModule.parsePushData(intent);

            String gameID = parameters.get("gameID");
            String extraParams = parameters.get("additional_url_parameters");

            Analytics analytics = sessionModule.analytics;
            String notificationID = parameters.get("eventKey");
            analytics.appsFlyerTracker.openedFromPushNotification(notificationID);

            GameModule game = sessionModule.game;
            game.setGameParams(gameID, extraParams);
            WebViewBridge bridge = sessionModule.jsBridge;
            // Reloading is needed when the client is not ready, when a gameID differs from the
            // game passed to onClientReady, or when extra parameters came; e.g. ready client, same
            // gameID, no extras gives false.
            boolean openFQ = !bridge.clientReady
                    || (gameID != null && !game.pendingUrl.equals(gameID))
                    || extraParams != null;
            boolean urlExist = parameters.get("external_url") != null;

            // A push with external_url never forces a reload; if the client is not ready it is
            // only parked in pendingParams.
            if (openFQ && !urlExist) {
                sessionModule.pendingParams = parameters;
                game.loadGameUrl();
            } else if (bridge.clientReady) {
                // With a ready client the push data runs on the game module's executor instead of
                // reloading the page.
                game.executor.submit(new NotificationDataRunnable(game, true, parameters, 3));
            } else
                sessionModule.pendingParams = parameters;
        }
    }

    /**
     * Hides the system bars and keeps them hidden after system UI visibility changes.
     */
    public void RemoveSoftNavigationBar() {
        getWindow().getDecorView().setSystemUiVisibility(removeNavBarFlags);
        //Remove soft navbar on navigation events
        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(this, decorView));
    }

    /**
     * Returns true only when the intent carries a data URI; extraParams is reset first, so an
     * intent without one also clears parameters left by an earlier link.
     */
    public boolean HandleDeepLink(Intent intent) {
        appContext.gameModule.extraParams = "";
        try {
            String action = intent.getAction();
            Uri uri = intent.getData();
            appContext.logger.i(DEBUG_TAG, "opening intent action: " + action);
            appContext.logger.i(DEBUG_TAG, "opening intent targetUri: " + uri);
            if (uri != null) {
                applyUriParameters(uri);

                // The raw query is kept with a leading ampersand; a link with query
                // env=beta&taskID=X gives "&env=beta&taskID=X", and a link without a query gives
                // an empty string.
                appContext.gameModule.extraParams = uri.getEncodedQuery() == null ? "" : "&" + uri.getEncodedQuery();

                return true;
            }
        } catch (Exception deeplinkError) {
            // Any failure while reading the link is recorded and reported as no deep link, so
            // onNewIntent falls through to push handling.
            recordException("deep linking error ", deeplinkError);
        }
        return false;
    }

    /**
     * Reads customBaseURL, env and taskID from a deep link; a URI without a query returns early
     * and leaves the previous base URL and environment untouched.
     */
    public final void applyUriParameters (Uri uri) {

        String query = uri.getEncodedQuery();
        if (query == null)
            return;
        // The override is cleared before parsing, so a link with a query but without customBaseURL
        // restores the default base URL.
        this.customBaseURL = null;
        Set<String> paramNames = uri.getQueryParameterNames();

        if(paramNames.contains("customBaseURL")) {
            try {
                this.customBaseURL = URLDecoder.decode(uri.getQueryParameter("customBaseURL"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                recordException(e);
            }
        }
        if (customBaseURL != null) {
            // Only a host of the game's own domain may replace the base url
            String gameHost = Uri.parse(getString(R.string.webview_url)).getHost();
            String host = Uri.parse(customBaseURL).getHost();
            if (host == null || !host.endsWith(gameHost.substring(gameHost.indexOf('.'))))
                this.customBaseURL = null;
        }
        if (customBaseURL != null)
            appContext.logger.i(DEBUG_TAG, "base url replaced with : " + customBaseURL);

        // 1 = alpha, 2 = beta, 3 = rc, 4 = release
        int stage = 4;
        String title = null;

        if(paramNames.contains("env"))
        {
            // Matching ignores case; an unknown env value keeps the release stage 4.
            switch (uri.getQueryParameter("env").toLowerCase()) {
                case "rc":
                    stage = 3;
                    break;
                case "beta":
                    stage = 2;
                    break;
                case "alpha":
                    stage = 1;
                    break;
            }
        }

        if(paramNames.contains("taskID")) {
            // The task ID is lowercased; getBaseURL uses it only for the alpha stage.
            title = uri.getQueryParameter("taskID").toLowerCase();
        }

        // A new environment object replaces the old one on every link with a query, even when
        // neither env nor taskID is present.
        machine = new EnvironmentConfig(stage, title);

    }

    /**
     * Returns true when the throwable was passed to a ready web client; false tells the caller the
     * client could not take it.
     */
    public boolean handleException(Throwable t) {
        WebViewBridge bridge = appContext.jsBridge;
        if (bridge != null && bridge.clientReady) {
            bridge.reportJavaException(t);
            return true;
        }
        return false;
    }

    /**
     * Called when the web client is ready; its argument is stored as the current game and later
     * compared with push gameIDs in onNewIntent.
     */
    public void onClientReady(String s) {

        GameModule game = appContext.gameModule;

        // Game parameters from an earlier launch are cleared so they are not applied again after
        // the client has loaded.
        game.gameIdParam = "";
        game.extraUrlParam = "";

        game.pendingUrl = s;
        WebViewBridge bridge = game.bridge;
        // clientReady must be set before the calls below, since the lifecycle forwarding and push
        // routing elsewhere check it.
        bridge.clientReady = true;

        // delivering the app data
        HashMap appData = game.collectAppInfo();
        // App info is serialized by the event logger and sent to the client before any user data
        // is requested.
        bridge.callNativeAppInterface("onAppDataReceived", bridge.activity.appContext.eventLogger.serializeData(appData), null);
        // getting the user data
        UserDataCallback callback = new UserDataCallback(game, 1);
        // The script reads the user's ID, name, email, premium currency amount, rank and
        // registration date from the game frame and returns them as one object keyed by the
        // UserData field names.
        String jsCode =
                "var hup = window.iframe.contentWindow.hup;"
                        + "var user = hup.user;"
                        + "var userID = user.id;"
                        + "var userName = user.details.username;"
                        + "var userEmail = user.details.email;"
                        + "var totalGold = user.getInventory().getAmount(hup.getMod().getPremiumCurrencyItemID());"
                        + "var rank = user.getRank().getLevel();"
                        + "var regDate = user.getRegisterDate();"
                        + "return {"
                        + UserData.USER_ID_FIELD_NAME + ": userID, "
                        + UserData.USER_NAME_FIELD_NAME + ": userName,"
                        + UserData.USER_EMAIL_FIELD_NAME + ": userEmail,"
                        + UserData.TOTAL_GOLD_FIELD_NAME + ": totalGold,"
                        + UserData.USER_RANK_FIELD_NAME + ": rank,"
                        + UserData.USER_REGISTRATION_FIELD_NAME + ": regDate};";
        // The script is wrapped with an error handler before evaluation, and the result goes to
        // the user-data callback.
        bridge.evaluateJavascript(WebViewBridge.wrapWithErrorHandler(jsCode), callback);

        Thread thread = new Thread(new DeferredTask(4));
        thread.start();

        // initialize IAP
        PurchaseHandler purchaseHandler = appContext.purchaseManager;
        // Purchase polling starts only while the activity is in the foreground; a client that
        // becomes ready in the background does not start it here.
        if (!purchaseHandler.activity.isInBackground()) {
            BillingServiceBase billingServiceBase = purchaseHandler.getBillingService();
            billingServiceBase.startPurchasePolling();
        }

        SessionModule sessionModule = appContext.sessionModule;
        HashMap<String, String> pendingParams = sessionModule.pendingParams;
        // Push data parked while the client was not ready is delivered now and cleared, so it runs
        // only once.
        if (pendingParams != null) {
            GameModule game2 = sessionModule.game;
            game2.executor.submit(new NotificationDataRunnable(game2, true, pendingParams, 3));
            sessionModule.pendingParams = null;
        }

        // get language for helpshift
        WebViewBridge jsBridge = appContext.jsBridge;
        ValueCallbackAdapter jsCallback = new ValueCallbackAdapter(this, 0);
        final String jsCode2 =
                "return {language: window.iframe.contentWindow.hup.config.userDataLocal.lang};";
        // The client language is read from the game frame's local user data; the result goes to
        // the callback created with this activity.
        jsBridge.evaluateJavascript(WebViewBridge.wrapWithErrorHandler(jsCode2), jsCallback);

    }

    /**
     * Posts the load to the WebView's message queue, so it is safe to call from result callbacks;
     * with no WebView the URL is dropped.
     */
    public void postURLLoad(final String sURL) {
        GameModule game = appContext.gameModule;
        View webView = game.webView;
        if(webView != null)
            webView.post(new MainActivityRunnable(1, game, sURL));
    }

    /**
     * Rebuilds the game WebView after a renderer failure, tearing down the view, the bridge state
     * and the action queue, up to WEBVIEW_RECOVER_LIMIT times.
     */
    public void restartMainWebView() {
        final String DEBUG_TAG = SupMainActivity.DEBUG_TAG;
        appContext.logger.i(DEBUG_TAG, "restartMainWebView" + " numberOfCrashes: " + rendererCrashCounter + " / " + WEBVIEW_RECOVER_LIMIT);
        Analytics analytics = appContext.analytics;
        TaggedHolder taggedHolder = Analytics.sdkInitializer;
        GameModule game = appContext.gameModule;
        // The view is removed from its layout before destroy(), and the bridge loses both its view
        // and its ready state so no calls reach the dead page.
        if (game.webView != null) {
            FrameLayout wrapperLayout = game.activity.findViewById(R.id.wrapperLayout);
            wrapperLayout.removeView(game.webView);
            game.webView.destroy();
            game.webView = null;
            WebViewBridge bridge = game.bridge;
            bridge.clientReady = false;
            bridge.webView = null;
        }
        // The action queue's executor is shut down and the queue set to null; it is not rebuilt in
        // this method.
        game.jsInterface = null;
        SupNativeActionQueue actions = game.actionQueue;
        if (actions != null) {
            HandlerTimer timer = actions.timer;
            timer.handler.removeCallbacksAndMessages(null);
            timer.running = false;
            actions.executor.shutdownNow();
            game.actionQueue = null;
        }
        // With counter 0, 1 and 2 the WebView is rebuilt and the counter reaches 3; on the fourth
        // call only the limit action is stored and no WebView remains.
        if (rendererCrashCounter >= WEBVIEW_RECOVER_LIMIT) {
            analytics.setLastUserAction("crash_webview_recover_limit_reached");
            // The last user action is copied into the SDK initializer holder in both branches.
            taggedHolder.second = analytics.getLastUserAction();
        } else {
            rendererCrashCounter ++;
            taggedHolder.second = analytics.getLastUserAction();
            game.initWebView();
        }
    }

    public boolean isInBackground() {
        return isInBackground;
    }

    public void setInBackground(boolean inBackground) {
        isInBackground = inBackground;
    }

    /**
     * Opens the URL with the system's view action, so another app such as a browser handles it.
     */
    public void openExternalURL(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Builds the game entry URL: the override or the webview_url resource, with "www" replaced by
     * the stage name when an environment is set, plus source and optional referrer query
     * parameters.
     */
    public String getBaseURL() {
        String titleID;
        if(machine==null){
            titleID = this.customBaseURL !=null?this.customBaseURL:((MainActivity)appContext.appConfig.target).getString(R.string.webview_url);
        }
        else{
            // The base is chosen the same way as when no environment is set; only the stage
            // rewrite below differs.
            titleID = this.customBaseURL !=null?this.customBaseURL:((MainActivity)appContext.appConfig.target).getString(R.string.webview_url);
            int stage = machine.stage;
            int stringID;
            switch (stage){
                case 1:
                    stringID = R.string.environment_alpha;
                    break;
                case 2:
                    stringID = R.string.environment_beta;
                    break;
                case 3:
                    stringID = R.string.environment_rc;
                    break;
                case 4:
                    stringID = R.string.environment_release;
                    break;
                default:
                    throw new NullPointerException(); //impossible to get there
            }
            String stageName = getString(stringID);

            // "www" is replaced by the stage name; on alpha a task ID is appended as "stage-task"
            StringBuilder builder = new StringBuilder(stageName);
            String title = machine.tag;
            if ( title != null && stage == 1) {
                builder.append("-");
                builder.append(title);
            }
            // Every "www" in the base URL is replaced, so a base without "www" keeps its host
            // unchanged.
            titleID = titleID.replace("www", builder.toString());
        }

        try {
            Map<String, String> params = new HashMap<String, String>();
            MultiCallbackHandler consent = appContext.appConfig;
            String source = consent.getSource();
            // The source parameter is always added; the referrer is added as r only when the
            // fixed_referrer resource is non-empty.
            params.put("source", source);

            MainActivity activity = (MainActivity)consent.target;
            String referrer = activity.getResources().getString(R.string.fixed_referrer);
            if (!TextUtils.isEmpty(referrer)) {
                params.put("r", referrer);
            }

            return appContext.eventLogger.appendParams(titleID, params);
        } catch (java.net.URISyntaxException syntaxError) {
            recordException(syntaxError);
            return titleID;
        }
    }

    /**
     * Returns the query kept by HandleDeepLink, with a leading ampersand, or an empty string.
     */
    public String getDeepLinkParameters() {
        return appContext.gameModule.extraParams;
    }

    /**
     * Opens the Helpshift FAQ screen with the configuration built from the given JSON parameters.
     */
    public void openFAQ(String helpshiftParamsJSON) {
        appContext.logger.i(DEBUG_TAG, "Helpshift | openFAQ " + helpshiftParamsJSON);

        if (hasNativeUserSupportSystem()) {
            Map<String, Object> config = generateSupportConfig(helpshiftParamsJSON);
            // The FAQ opens only when the support session is initialized; otherwise the call does
            // nothing.
            if (HelpshiftSession.isInitialized())
                HelpshiftUi.showFaq(this, config, false);
        }
    }

    /**
     * An empty helpshift_app_id resource turns off every support feature in this class.
     */
    public boolean hasNativeUserSupportSystem() {
        String helpshiftAppId = ((MainActivity) appContext.appConfig.target).getResources().getString(R.string.helpshift_app_id);
        return !TextUtils.isEmpty(helpshiftAppId);
    }

    /**
     * Opens the Helpshift conversation screen with the configuration built from the given JSON parameters.
     */
    public void openLiveSupportChat(String helpshiftParamsJSON) {
        appContext.logger.i(DEBUG_TAG, "Helpshift | openLiveSupportChat " + helpshiftParamsJSON);
        if (hasNativeUserSupportSystem()) {
            Map<String, Object> config = generateSupportConfig(helpshiftParamsJSON);
            if (HelpshiftSession.isInitialized()) {

                // The current time is stored under "api" in the timing registry just before the
                // chat screen opens.
                TimingRegistry.timings.put("api", System.currentTimeMillis());

                HelpshiftUi.showChat(this, config, false);
            }
        }
    }

    /**
     * Always returns a config with the conversation-info and contact-us defaults; invalid JSON is
     * recorded and only these defaults are returned.
     */
    public Map<String, Object> generateSupportConfig(String helpshiftParamsJSON) {
        Map<String, Object> config = new HashMap<String, Object>();
        config.put("showConversationInfoScreen", Boolean.TRUE);
        config.put("enableContactUs", "ALWAYS");
        try {
            appContext.logger.d(DEBUG_TAG + "_HelpshiftParams", helpshiftParamsJSON);
            IntegrationBridge integrationBridge = appContext.notifier;
            JSONObject inputParams = new JSONObject(helpshiftParamsJSON);
            // With hasArbitraryTypes true, one builder returns both maps under "meta" and
            // "custom"; with it false or missing, metadata and issue fields are built separately
            // from the same JSON.
            if (inputParams.has("hasArbitraryTypes")) {
                if (inputParams.getBoolean("hasArbitraryTypes")) {
                    HashMap customFields = integrationBridge.buildCustomFields(helpshiftParamsJSON);
                    config.put("customMetadata", customFields.get("meta"));
                    config.put("customIssueFields", customFields.get("custom"));
                } else {
                    config.put("customMetadata", integrationBridge.buildCustomMetadata(helpshiftParamsJSON));
                    config.put("customIssueFields", integrationBridge.buildCustomIssueFields(helpshiftParamsJSON));
                }
            } else {
                config.put("customMetadata", integrationBridge.buildCustomMetadata(helpshiftParamsJSON));
                config.put("customIssueFields", integrationBridge.buildCustomIssueFields(helpshiftParamsJSON));
            }
        } catch (JSONException e) {
            recordException(e);
        }

        return config;
    }

    /**
     * Reads the client language from the JSON returned by the web client and passes it to the support system.
     */
    public static void applyClientLanguage(SupMainActivity activity, String languageJson) {
        try {
            activity.appContext.logger.i(DEBUG_TAG, "Client Language json: " + languageJson);
            // For {"language":"de"} this passes "de" on; malformed JSON or a missing language key
            // throws a RuntimeException, which is recorded instead of propagated.
            setSupportLanguage(new Gson().fromJson(languageJson, JsonElement.class).getAsJsonObject().get("language").getAsString());
        } catch (RuntimeException e) {
            activity.recordException(e);
        }
    }

    /**
     * Empty languages and calls before the support session is initialized are ignored.
     */
    public static void setSupportLanguage(String language) {
        if (!TextUtils.isEmpty(language) && HelpshiftSession.isInitialized()) {
            HelpshiftUi.log(null, "Helpshift", "setLanguage() is called for language - " + language);
            HelpshiftSession session = HelpshiftSession.instance;
            // The language change is queued on the session's task queue rather than applied on the
            // calling thread.
            session.taskQueue.post(new vn(24, session, language));
        }
    }

    /**
     * Shares plain text through the system chooser, so the user picks the target app.
     */
    public void shareSimpleMessage(String sMessage) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, sMessage);
        startActivity(Intent.createChooser(intent, "Share via"));
    }

    /**
     * An empty clevertap_account_id resource disables push SDK setup in onCreate.
     */
    public boolean hasCleverTapIntegration(){
        String accountID = ((MainActivity)appContext.appConfig.target).getResources().getString(R.string.clevertap_account_id);
        return !TextUtils.isEmpty(accountID);
    }

    //---- subclasses must have methods listed below -----
    public abstract void askNotificationPermission();
    /**
     * Contract for subclasses: notification permission and settings, exception reporting, review
     * prompts, and initialize(), which must prepare appContext before onCreate reads it.
     */
    public abstract void sendPushNotificationState();
    public abstract void openSystemPnSettings();
    public abstract void recordException(Throwable e);
    public abstract void recordException(String uuid, Throwable e);
    public abstract void recordException(String uuid, Throwable e, double valueToSum);
    public abstract void recordErrorMessage(String s);
    public abstract void initialize();
    public abstract void openAppReview();

}
