/*
 * Hosts the web-based game: it builds the shared app components and ad manager, reports
 * push-notification permission state and the Firebase messaging token to the JavaScript side
 * through jsBridge, and sends errors to logcat and Crashlytics. initialize must run first, because
 * it creates appContext and adManager, which the other methods dereference. Once the web client
 * reports ready, the notification state is sent; on Android 13+ an unasked state triggers the
 * system permission dialog, whose outcome feeds onNotificationPermissionResult. Asynchronous
 * results from the permission launcher and Firebase or review tasks come back through helper
 * callback objects and the static entry points, which forward to private handlers.
 */
package com.welmevel.sup.android;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.ads.AdManager;
import billing.BillingService;
import billing.BillingServiceBase;
import app.callback.MultiCallbackHandler;

import com.doradogames.conflictnations.worldwar3.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;

public class MainActivity extends SupMainActivity {

    private static final String DEBUG_TAG                = MainActivity.class.getName();
    /**
     * Sentinel kept apart from PackageManager's 0 (granted) and -1 (denied), so the JS side can
     * tell that the user was never asked; sendPushNotificationState also uses it to decide whether
     * to prompt.
     */
    private static final int PERMISSION_NOT_DETERMINED   = -999;
    /**
     * Set in initialize; onResume and onPause dereference it, so they rely on initialize having
     * run.
     */
    private AdManager adManager;
    //    FOR ANDROID 13

    private final ActivityResultLauncher
        requestPermissionLauncher = registerForActivityResult(
                            new ActivityResultContracts.RequestPermission(),
                            new ActivityCallbacks(this) );

    /**
     * Below Android 13 there is no runtime notification permission, so the state comes from
     * whether notifications are enabled in system settings. On 13+ the answer is -999 until the
     * "asked" flag is stored, then the real POST_NOTIFICATIONS check. Example: a fresh install on
     * 13 gives -999; once the user denies the dialog the flag is true and the check yields -1.
     */
    private int getPNState(){
        int pnState = PackageManager.PERMISSION_GRANTED;
        //0 = PERMISSION_GRANTED
        //-1 = PERMISSION_DENIED
        //-999 = PERMISSION_NOT_DETERMINED

        //FOR ANDROID < 13
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            final Context context = getApplicationContext();
            final NotificationManagerCompat manager = NotificationManagerCompat.from(context);

            if(!manager.areNotificationsEnabled()){
                pnState = PackageManager.PERMISSION_DENIED;
            }
        //FOR ANDROID 13
        }else{
            PreferencesStore store = appContext.userPreferences;
            // Only onNotificationPermissionResult writes this flag to true.
            boolean hasPushNotificationPermissionAsked = store.preferences.getBoolean("hasPushNotificationPermissionAsked", false);

            if(hasPushNotificationPermissionAsked == true){
                pnState = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
            }else{
                pnState = PERMISSION_NOT_DETERMINED;
            }


        }

        return pnState;
    }

    @Override
    public void initialize() {
        // The layout must be in place before initializeLoadingAnimation looks up
        // splash_screen_image.
        setContentView(R.layout.activity_main);
        adManager = new AdManager(this);
        // AppComponents takes the ad manager, so adManager is created first.
        appContext = new AppComponents(this, new MultiCallbackHandler((Object) this), adManager);
        appContext.gameModule.initWebView();

        NotificationManager notificationManager =
            (NotificationManager)
                appContext.sessionModule.activity.getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears any notifications this app posted earlier as soon as it starts.
        notificationManager.cancelAll();

        initializeLoadingAnimation();
        HandleDeepLink(getIntent());
        this.RemoveSoftNavigationBar();

        SupMainActivity adActivity = adManager.activity;
        // Reads through appContext.appConfig.target, so this runs after AppComponents is built.
        adManager.appKey = ((MainActivity) adActivity.appContext.appConfig.target)
                .getString(R.string.ironsrc_app_key);
        adManager.bridge = adActivity.appContext.jsBridge;

        // The advertising ID is fetched only when Play services reports SUCCESS; any other result
        // code skips it.
        if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
                == ConnectionResult.SUCCESS) {
            getGoogleAdvertisingIDAndStore();
        }
    }

    @Override
    public void recordErrorMessage(String message) {
        // Crashlytics records Throwables, so the message is wrapped in one before it is sent.
        Log.e(DEBUG_TAG, message);

        FirebaseCrashlytics.getInstance().recordException(
                new androidx.fragment.app.z_2(
                        message
                )
        );
    }

    @Override
    public void recordException(Throwable throwable) {
        // An empty message is used for the log line; the throwable carries the details.
        recordException("", throwable);
    }

    @Override
    public void recordException(String message, Throwable throwable) {
        Log.e(DEBUG_TAG, message, throwable);
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    @Override
    public void recordException(String message, Throwable throwable, double samplingRate) {
        // Every call is logged locally; the sampling only limits what reaches Crashlytics.
        Log.e(DEBUG_TAG, message, throwable);

        // Math.random returns a value in [0,1), so a rate of 0.1 reports about one call in ten,
        // 1.0 or more reports all of them, and 0 or less reports none.
        if (Math.random() < samplingRate) {
            FirebaseCrashlytics.getInstance().recordException(throwable);
        }
    }

    /**
     * Only when the show_loading resource is true: a 150x150 WebView plays the bundled loading GIF
     * inside the splash container.
     */
    private void initializeLoadingAnimation(){
        boolean showLoading =
            ((MainActivity) appContext.appConfig.target)
                    .getResources().getBoolean(R.bool.show_loading);

        if (showLoading) {
            final WebView webView = new WebView(this);

            webView.setLayoutParams(
                new LinearLayout.LayoutParams(150, 150));
            webView.loadUrl("file:///android_asset/images/loading.gif");

            (
                (LinearLayout) (
                    (MainActivity) appContext.appConfig.target
                ).findViewById(R.id.splash_screen_image
                )
            ).addView(webView);

            webView.setWebViewClient(new RenderGoneWebViewClient(appContext.gameModule, "loading"));
        }
    }

    @Override
    public void onClientReady(String name){
        // After the base class handles readiness, the JS side gets the notification state, which
        // may open the permission dialog, and the token fetch starts.
        super.onClientReady(name);

        sendPushNotificationState();
        getFirebasePushNotificationTokenAndStore();

        SupMainActivity adActivity = adManager.activity;
        Context baseContext = adActivity.getBaseContext();
        PackageManager packageManager = baseContext.getPackageManager();
        // the ad integration is only validated in debuggable builds
        try {
            // A zero FLAG_DEBUGGABLE bit marks a release build, which returns before the ad
            // integration is validated.
            if ((packageManager.getApplicationInfo(baseContext.getPackageName(), 0).flags
                    & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the app cannot look up its own package, validation is skipped as well.
            return;
        }
        IntegrationHelper.validateIntegration(adActivity);
    }

    private void onFirebaseTokenComplete(Task token) {
        try {
            // getResult throws when the task failed; the catch reports that to Crashlytics instead
            // of passing a token on.
            String fbtoken = (String) token.getResult();
            Log.i(DEBUG_TAG, "getFirebasePushNotificationTokenAndStore | " +
                    "firebase token received");

            appContext.jsBridge.callNativeAppInterface(
                "checkAndUpdateFirebaseToken",
                "'" + fbtoken + "'",
                null);
        } catch (Exception ex) {
            recordException(ex);
        }
    }

    private void startFirebaseTokenThread(final Task token){
        // Each completed token task gets its own new thread.
        Thread onFirebaseTokenComplete =
                new Thread(new MainActivityRunnable(
                        0, this, token));
        onFirebaseTokenComplete.start();
    }

    private void onNotificationPermissionResult(Boolean isGranted) {
        // apply updates the in-memory preferences immediately, so the getPNState call below
        // already sees the flag, stops returning -999, and sendPushNotificationState does not
        // prompt again.
        appContext.userPreferences.editor.putBoolean("hasPushNotificationPermissionAsked", true).apply();
        if (isGranted) {
            getFirebasePushNotificationTokenAndStore();
        }
        sendPushNotificationState();
    }

    // Entry points used by the callback classes
    public static void processFirebaseToken(MainActivity activity, Task task) {
        activity.onFirebaseTokenComplete(task);
    }

    public static void handleFirebaseTokenTask(MainActivity activity, Task task) {
        activity.startFirebaseTokenThread(task);
    }

    public static void handleReviewInfo(MainActivity activity,
                                        ReviewManager manager,
                                        Task task) {
        activity.onReviewInfoComplete(manager, task);
    }

    public static void handleNotificationPermissionResult(MainActivity activity, Boolean isGranted) {
        activity.onNotificationPermissionResult(isGranted);
    }

    @Override
    public void onResume(){
        super.onResume();
        // IronSource lifecycle calls are made only once an app key is present; onPause applies the
        // same check.
        if (adManager.hasAppKey()) {
            IronSource.onResume(adManager.activity);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        if (adManager.hasAppKey()) {
            IronSource.onPause(adManager.activity);
        }
    }

    private void onReviewInfoComplete(ReviewManager manager, Task task){
        // A failed review-info request is dropped without launching the flow or reporting an
        // error.
        if (task.isSuccessful()) {
            ReviewInfo reviewInfo = (ReviewInfo) task.getResult();
            manager.launchReviewFlow(
                    this,
                    reviewInfo);
        }
    }

    @SuppressWarnings("unused")
    @Override
    public void openAppReview() {

        final ReviewManager manager =
                ReviewManagerFactory.create(this);
        Task<ReviewInfo> tokenize =
                manager.requestReviewFlow();

        tokenize.addOnCompleteListener(
                new TaskCompleteListener(0,
                                         this,
                                         manager ));
    }

    /**
     * Asks for permission via system dialog.
     * onNotificationPermissionResult handles the result.
     */
    @SuppressWarnings("unused")
    @Override
    public void askNotificationPermission() {
        Log.i(DEBUG_TAG, "askNotificationPermission");

        // Android version < 13
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            getFirebasePushNotificationTokenAndStore();
            return;
        }

        // Android version 13
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED) {
            Log.i(DEBUG_TAG, "askNotificationPermission | FCM SDK (and your app) can" +
                    " post notifications");
            // Routing an already granted permission through the same handler stores the flag,
            // fetches the token and re-sends state 0, which ends without another prompt.
            onNotificationPermissionResult(true);
        }
        else{
            Log.i(DEBUG_TAG, "askNotificationPermission | Ask for the permission");
            // The dialog's outcome comes back through the ActivityCallbacks passed to the
            // launcher.
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS, null);
        }
    }

    @SuppressWarnings("unused")
    @Override
    public void openSystemPnSettings(){
        Log.i(DEBUG_TAG, "openSystemPnSettings");
        Intent intent = new Intent();

        // Both branches use the same action; O and later read the package from EXTRA_APP_PACKAGE,
        // while older devices get "app_package" and "app_uid" extras.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());

        } else {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", getPackageName());
            intent.putExtra("app_uid", getApplicationInfo().uid);
        }

        startActivity(intent);
    }

    @SuppressWarnings("")
    @Override
    public void sendPushNotificationState(){
        int pnState = getPNState();
        appContext.jsBridge.callNativeAppInterface(
                "setPNAuthStatus",
                Integer.toString(pnState),
                null);
        // Only -999 prompts, and getPNState returns it only on Android 13+ before the flag is
        // stored.
        if(pnState == PERMISSION_NOT_DETERMINED){
            askNotificationPermission();
        }
    }

    @SuppressWarnings("unused")
    public void getFirebasePushNotificationTokenAndStore() {
        try {
            // Success and failure listeners are both ActivityCallbacks; a
            // RuntimeExecutionException thrown while setting this up is reported rather than
            // propagated.
            FirebaseMessaging.c().e()
                .addOnCompleteListener(new ActivityCallbacks(this))
                .addOnFailureListener(new ActivityCallbacks(this));
        }catch(RuntimeExecutionException ex){
            recordException(ex);
        }
    }

    @SuppressWarnings("unused")
    public void getGoogleAdvertisingIDAndStore() {
        final AppLogger logger = appContext.logger;
        final PreferencesStore store = appContext.userPreferences;

        // The lookup runs in AdvertisingIdTask, which receives the logger and preferences store
        // from appContext.
        new AdvertisingIdTask(this, logger, store).
                execute();
    }

    public BillingServiceBase createBillingService(
            WebViewBridge bridge,
            AppLogger logger
    ) {
        // The billing service is created with this activity together with the caller's bridge and
        // logger.
        return new BillingService(this, bridge, logger);
    }

}
