/*
 * Checks how push notifications travel through the app. Opened pushes arrive as activity intents,
 * received pushes go through the messaging service, and the notification permission reaches the
 * page as status codes; the tests also cover the notification channel and the CleverTap setup.
 * Tests launch through AppRule and deliver pushes with newIntent or by calling
 * SupMessagingService.onMessageReceived. Results are read from evaluated scripts, the web view's
 * loaded URL and the AppsFlyer and CleverTap fakes. Work the game module hands to its executor is
 * awaited with drainGame before asserting, and push callbacks are expected at the page only after
 * onClientReady.
 */
package com.welmevel.sup.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import pushsdk.CleverTapWrapper;
import pushsdk.LifecycleRegistry;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRule.RecordingWebView.class)
public class PushTest {
    @Rule
    public final AppRule app = new AppRule();

    @Before
    public void setUp() {
        // Event names and their values are kept in two parallel lists and looked up by an event's
        // index, so both are emptied together to stay aligned.
        AppsFlyerLib.getInstance().events.clear();
        AppsFlyerLib.getInstance().eventValues.clear();
    }

    /**
     * Builds an opened-push intent carrying a message ID, the eventKey the test expects as the
     * reported type, and the game ID to open.
     */
    private static Intent push(String gameId) {
        return new Intent().putExtra("google.message_id", "m-1").putExtra("gameID", gameId)
                .putExtra("eventKey", "promo").putExtra("title", "Your turn");
    }

    private void drainGame() throws Exception {
        // Blocks until an empty task on the game module's executor has run, then idles the main
        // looper, so a callback posted back from that executor has been evaluated.
        app.game().executor.submit(() -> { }).get();
        AppRule.idle();
    }

    private String token() throws Exception {
        return FirebaseMessaging.c().e().getResult();
    }

    @Test
    public void openedPushReloadsTheGameAndReachesThePageWhenReady() throws Exception {
        app.launch();
        // The first activity is destroyed and a second one launched, so the push arrives at a
        // fresh activity instance.
        app.controller.pause().stop().destroy();
        app.launch();
        app.controller.newIntent(push("9"));
        // The opened push is reported to AppsFlyer with type promo taken from eventKey, and the
        // web view loads play.php ending with gameID=9.
        int opened = AppsFlyerLib.getInstance().events.indexOf("af_opened_from_push_notification");
        assertEquals("promo", AppsFlyerLib.getInstance().eventValues.get(opened).get("type"));
        String url = shadowOf(app.webView()).getLastLoadedUrl();
        assertTrue(url, url.contains("/play.php?") && url.endsWith("&gameID=9"));
        // Until the page reports ready, the click is held back.
        assertFalse(AppRule.scripts().contains("onNotificationClicked"));

        // onClientReady for the same game releases the held click to the page once the executor
        // has run.
        app.fromPage(() -> app.page().onClientReady("9"));
        drainGame();
        assertTrue(AppRule.scripts().contains("nativeAppInterface.onNotificationClicked({'gameID': '9',"));

        // the same game is open: the page gets the push at once
        app.controller.newIntent(push("9"));
        drainGame();
        assertTrue(AppRule.scripts().contains("nativeAppInterface.onNotificationClicked({"));
        // The web view is not reloaded elsewhere, and the last loaded URL still ends with the same
        // game ID.
        assertTrue(shadowOf(app.webView()).getLastLoadedUrl().endsWith("&gameID=9"));
    }

    @Test
    public void pushReceivedWhileRunningGoesThroughTheMessagingServiceToThePage() throws Exception {
        app.launch();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.activity.getPackageName());
        // The manifest must route the Firebase MESSAGING_EVENT action to SupMessagingService, or
        // pushes would not reach this code.
        assertEquals(SupMessagingService.class.getName(), app.activity.getPackageManager().resolveService(event, 0).serviceInfo.name);
        SupMessagingService service = Robolectric.buildService(SupMessagingService.class, event).create().get();
        Bundle data = new Bundle();
        data.putString("title", "Your turn");
        data.putString("gameID", "9");
        // A data message with a title and a game ID reaches the page as onNotificationReceived
        // once the main looper and the game executor have run.
        service.onMessageReceived(new RemoteMessage(data));
        AppRule.idle();
        drainGame();
        // The first matching script line is checked, since the payload is written as one quoted
        // entry per field.
        String received = AppRule.scripts().lines().filter(line -> line.contains("onNotificationReceived(")).findFirst().get();
        assertTrue(received.contains("'title': 'Your turn',"));
        assertTrue(received.contains("'gameID': '9',"));

        // With the activity stopped, the same message produces no script.
        app.controller.pause().stop();
        service.onMessageReceived(new RemoteMessage(data));
        AppRule.idle();
        drainGame();
        assertFalse(AppRule.scripts().contains("onNotificationReceived("));
    }

    @Test
    public void permissionIsAskedOnceAndItsStateAndTheTokenReachThePage() throws Exception {
        app.launch();
        app.fromPage(() -> app.page().onClientReady("7"));
        // -999 is the status the page gets at client ready before the permission has been
        // answered, and the same call asks for POST_NOTIFICATIONS.
        assertTrue(AppRule.scripts().contains("nativeAppInterface.setPNAuthStatus(-999);"));
        ShadowActivity shadow = shadowOf(app.activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Granting the permission leads to status 0 and a token update script.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppRule.idle();
        String expectedToken = "nativeAppInterface.checkAndUpdateFirebaseToken('" + token() + "');";
        String scripts = AppRule.scripts();
        // The token script arrives asynchronously. The loop polls up to 250 times 20 ms, about 5
        // seconds, and appends each new batch of scripts to those already gathered.
        for (int i = 0; i < 250 && !scripts.contains(expectedToken); i++) {
            Thread.sleep(20);
            AppRule.idle();
            scripts += AppRule.scripts();
        }
        assertTrue(scripts.contains(expectedToken));
        assertTrue(scripts.contains("nativeAppInterface.setPNAuthStatus(0);"));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // After a denial, getPnStatus reports -1, and assertSame shows that no new permission
        // request was made.
        app.fromPage(() -> app.page().getPnStatus());
        assertTrue(AppRule.scripts().contains("nativeAppInterface.setPNAuthStatus(-1);"));
        assertSame(request, shadow.getLastRequestedPermission());

        // openSystemPnSettings opens this app's notification settings screen.
        app.fromPage(() -> app.page().openSystemPnSettings());
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void permissionGrantedBeforeAnyAskIsReportedAsGranted() {
        // With the permission granted before launch, the status is 0 and no request is ever made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.launch();
        app.fromPage(() -> app.page().onClientReady("7"));
        AppRule.scripts();
        app.fromPage(() -> app.page().getPnStatus());
        assertTrue(AppRule.scripts().contains("nativeAppInterface.setPNAuthStatus(0);"));
        assertNull(shadowOf(app.activity).getLastRequestedPermission());
    }

    @Test
    public void beforeAndroid13TheStateComesFromTheNotificationSettings() {
        app.launch();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 32 to take the path before Android 13, which reads whether
        // notifications are enabled. The finally block restores it because the static field
        // outlives the test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            shadowOf(app.activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
            app.fromPage(() -> app.page().getPnStatus());
            assertTrue(AppRule.scripts().contains("nativeAppInterface.setPNAuthStatus(-1);"));
            // No runtime permission request is made on that path.
            assertTrue(shadowOf(app.activity).getLastRequestedPermission() == null);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void channelIsCreatedAndShownNotificationsAreClearedOnResume() {
        app.launch();
        NotificationManager notifications = app.activity.getSystemService(NotificationManager.class);
        // Launch creates the general channel.
        assertNotNull(notifications.getNotificationChannel("general"));

        notifications.notify(1, new Notification.Builder(app.activity, "general").setContentTitle("Your turn").build());
        // Resuming the activity cancels the notifications already shown.
        app.controller.pause().resume();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void cleverTapGetsItsListenersTheLaunchExtrasAndTheToken() throws Exception {
        CleverTapWrapper cleverTap = CleverTapWrapper.getInstance(RuntimeEnvironment.getApplication());
        // getInstance returns the same wrapper the app registers with, so its handled list is
        // cleared before launch.
        cleverTap.api.pushHandler.handled.clear();
        // The launch intent's wzrk_pn extra goes to the push handler. The lifecycle callbacks get
        // registered, the app's CleverTap module becomes both push and click listener, and the
        // messaging token is passed on.
        app.launch(new Intent(Intent.ACTION_MAIN).putExtra("wzrk_pn", "true"));
        assertTrue(LifecycleRegistry.registered);
        assertSame(app.activity.appContext.cleverTapModule, cleverTap.api.callbackRegistry.pushListener);
        assertSame(app.activity.appContext.cleverTapModule, cleverTap.api.callbackRegistry.clickListener);
        assertEquals("true", cleverTap.api.pushHandler.handled.get(0).getString("wzrk_pn"));
        assertEquals(token(), cleverTap.api.pushProviders.token);
    }
}
