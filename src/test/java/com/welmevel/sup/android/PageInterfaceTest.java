/*
 * Drives the page-facing bridge from app.page() in a Robolectric-run app and checks three outputs:
 * the scripts that reach the web page, the analytics and support library fakes, and the HTTP
 * request the app sends. Each test launches the app through the AppRule. It plays the page's part
 * by calling bridge methods inside app.fromPage and by answering evaluated scripts with
 * AppRule.answer, then inspects AppRule.scripts(). Time is stepped by hand. The main looper is
 * idled for the action queue's timer interval to trigger polls, and drainQueue waits on the
 * queue's executor so that handed-off actions have finished before the assertions run.
 */
package com.welmevel.sup.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.CookieManager;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welmevel.sup.android.actionqueue.SupNativeActionQueue;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Map;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pushsdk.CleverTapWrapper;
import support.HelpshiftSession;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRule.RecordingWebView.class)
public class PageInterfaceTest {
    @Rule
    public final AppRule app = new AppRule();

    @Before
    public void setUp() {
        // The Crashlytics and AppsFlyer fakes are reached through getInstance(), so their lists
        // are emptied first. The counts asserted below, such as exactly one recorded exception,
        // depend on starting from zero.
        FirebaseCrashlytics.getInstance().recorded.clear();
        AppsFlyerLib.getInstance().events.clear();
    }

    /**
     * Submits an empty task to the action queue's executor, blocks on its future, then idles the
     * main looper. Work the queued actions handed to that executor, and anything it posted back to
     * the main thread, has then had its turn before the test asserts.
     */
    private void drainQueue() throws Exception {
        app.game().actionQueue.executor.submit(() -> { }).get();
        AppRule.idle();
    }

    @Test
    public void queuedActionsRunInOrderAndBadOnesAreRecorded() throws Exception {
        app.launch();
        SupNativeActionQueue queue = app.game().actionQueue;
        // Idling one full timer interval would fire a poll if one were scheduled, so the check
        // below shows that polling waits for onClientReady.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(queue.timer.interval));
        assertFalse("no polling before the client is ready", AppRule.scripts().contains("getQueuedActions"));

        // After onClientReady, the next interval makes the queue evaluate getQueuedActions, and
        // the answer below is delivered as that script's result.
        app.fromPage(() -> app.page().onClientReady("7"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(queue.timer.interval));
        // Each jsonData is a JSON string inside the JSON array, so its quotes are escaped again,
        // and logEvent's parametersJsonString sits a third level down. The five entries are a
        // stored game ID, an unknown name, a share, a capped-placement query and an analytics
        // event, and the bad one must not stop the rest.
        AppRule.answer("nativeAppInterface.getQueuedActions();", "["
                + "{\"name\":\"beforeLoadAnotherGame\",\"jsonData\":\"{\\\"gameID\\\":\\\"42\\\"}\"},"
                + "{\"name\":\"noSuchAction\",\"jsonData\":\"{}\"},"
                + "{\"name\":\"shareSimpleMessage\",\"jsonData\":\"{\\\"message\\\":\\\"join me\\\"}\"},"
                + "{\"name\":\"areRewardedVideoPlacementsCapped\",\"jsonData\":\"{\\\"placementNames\\\":[\\\"DefaultRewardedVideo\\\"]}\"},"
                + "{\"name\":\"logEvent\",\"jsonData\":\"{\\\"method\\\":\\\"level_up\\\",\\\"parametersJsonString\\\":\\\"{\\\\\\\"level\\\\\\\":3}\\\"}\"}]");
        drainQueue();

        assertEquals("42", app.activity.appContext.userPreferences.preferences.getString("lastAttemptedGameID", ""));
        assertTrue(AppRule.scripts().contains("adManager.onRewardedVideoPlacementCappedInfoReceived([{\"placementName\":\"DefaultRewardedVideo\",\"isCapped\":false}]);"));
        assertTrue(AppsFlyerLib.getInstance().events.contains("level_up"));
        // The unknown action name is recorded as exactly one UnsupportedOperationException, while
        // the actions after it still run.
        assertEquals(1, AppRule.recorded(UnsupportedOperationException.class));
        // The share is started wrapped in a chooser, so the send intent with the text sits in its
        // EXTRA_INTENT extra.
        Intent share = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("join me", share.getStringExtra(Intent.EXTRA_TEXT));

        // A later poll whose answer is not JSON is recorded once as a Gson parse error rather than
        // thrown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(queue.timer.interval));
        AppRule.answer("nativeAppInterface.getQueuedActions();", "not json");
        assertEquals(1, AppRule.recorded(com.google.gson.JsonSyntaxException.class));

        app.controller.pause();
        // Takes the scripts gathered so far, so the check after three idle intervals only sees
        // what came after pause; no getQueuedActions means the timer stopped.
        AppRule.scripts();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * queue.timer.interval));
        assertFalse(AppRule.scripts().contains("getQueuedActions"));
    }

    @Test
    public void clientReadyHandsAppDataToThePageAndUserDataToTheTrackers() {
        app.launch();
        app.fromPage(() -> app.page().onClientReady("7"));
        String scripts = AppRule.scripts();
        // onClientReady makes the app send its app data object to the page, with the version code
        // and an empty last crash reason among its entries.
        assertTrue(scripts, scripts.contains("nativeAppInterface.onAppDataReceived({"));
        assertTrue(scripts.contains("'VERSION_CODE': '250',"));
        assertTrue(scripts.contains("'lastNativeCrashReason': '',"));

        // Answering the user script feeds numeric fields to Firebase as strings, such as 42 as
        // "42", passes the email to AppsFlyer, and gives CleverTap an Identity of 1-42 for user
        // 42.
        AppRule.answer("var user = hup.user;", "{\"userID\":42,\"userName\":\"ann\",\"userEmail\":\"ann@game.localhost\","
                + "\"totalGold\":5,\"playerRank\":3,\"registrationDate\":\"2020-01-01\"}");
        Map<String, Object> properties = FirebaseAnalytics.getInstance(app.activity).userProperties;
        assertEquals("42", properties.get("userID"));
        assertEquals("3", properties.get("playerRank"));
        assertEquals("ann@game.localhost", AppsFlyerLib.getInstance().userEmail);
        Map<String, Object> profile = CleverTapWrapper.getInstance(app.activity).api.profileManager.profile;
        assertEquals("1-42", profile.get("Identity"));

        // The language read back from the page is passed on to the Helpshift session.
        AppRule.answer("userDataLocal.lang", "{\"language\":\"de\"}");
        assertEquals("de", HelpshiftSession.instance.language);
    }

    @Test
    public void javaErrorsReachThePageOnceTheClientIsReady() {
        app.launch();
        // Before onClientReady, a bad logEvent payload is only recorded as a JSONException and
        // nothing is sent to the page.
        app.fromPage(() -> app.page().logEvent("level_up", "not json"));
        assertEquals(1, AppRule.recorded(JSONException.class));
        assertFalse(AppRule.scripts().contains("onJavaException"));

        // Once the client is ready, the same failure also reaches the page through onJavaException
        // with the fixed prefix.
        app.fromPage(() -> app.page().onClientReady("7"));
        AppRule.scripts();
        app.fromPage(() -> app.page().logEvent("level_up", "not json"));
        assertTrue(AppRule.scripts().contains("nativeAppInterface.onJavaException(\"---- android app exception ---- "));

        // The app's default uncaught exception handler forwards the exception message, here boom,
        // to the page in the same form.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        AppRule.idle();
        assertTrue(AppRule.scripts().contains("---- android app exception ---- boom"));
    }

    @Test
    public void logRequestIsSignedAndCarriesTheGameCookies() throws Exception {
        try (LocalServer server = new LocalServer()) {
            app.launch();
            app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sup://open?customBaseURL="
                    + Uri.encode(server.url("/game/index.php")))));
            CookieManager.getInstance().setCookie(server.url("/game/"), "session=abc");
            app.page().logShopOpen();

            // Each request comes back as an array: the method, the request target with its query,
            // and a third element the test searches for the cookie.
            String[] request = server.next();
            assertNotNull(request);
            assertEquals("POST", request[0]);
            Uri uri = Uri.parse(request[1]);
            assertEquals("/game/index.php", uri.getPath());
            assertEquals("api", uri.getQueryParameter("eID"));
            assertEquals("open", uri.getQueryParameter("key"));
            assertEquals("log", uri.getQueryParameter("action"));
            // The regex takes data from between &data= and the next &, so this check needs data
            // not to be the last parameter.
            String data = request[1].replaceAll(".*&data=([^&]*)&.*", "$1");
            // The hash is SHA-1 over key, action and the still-encoded data, so "open" + "log" +
            // data. BigInteger(1, ...) keeps it positive, and %040x pads it to 40 hex digits,
            // restoring the leading zeros a digest starting with 0x0 would otherwise lose.
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(("openlog" + data).getBytes(StandardCharsets.ISO_8859_1));
            assertEquals(String.format("%040x", new BigInteger(1, sha1)), uri.getQueryParameter("hash"));
            // data is URL-encoded Base64 of a form body, and that body's json field is URL-encoded
            // once more.
            String fields = new String(Base64.decode(URLDecoder.decode(data, "UTF-8"), Base64.NO_WRAP), StandardCharsets.UTF_8);
            assertTrue(fields, fields.contains("logFormat=elasticEntry"));
            String json = URLDecoder.decode(fields.replaceAll(".*json=([^&]*).*", "$1"), "UTF-8");
            assertTrue(json, json.contains("\"eventName\": \"appOpenShop\"") && json.contains("\"index\": \"ultonboarding\""));
            // The cookie set for the game path is sent with the request.
            assertTrue(request[2].contains("session=abc"));

            // a game at the root of its host is asked at the root
            app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sup://open?customBaseURL="
                    + Uri.encode(server.url("/index.php")))));
            app.page().logShopOpen();
            // With the base address at the host root, the log request goes to /index.php and not
            // under a game directory.
            assertEquals("/index.php", Uri.parse(server.next()[1]).getPath());
        }
    }
}
