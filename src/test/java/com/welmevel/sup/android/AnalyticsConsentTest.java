/*
 * Checks how the launched MainActivity starts its analytics trackers, sends page events to
 * AppsFlyer, TikTok and Firebase, limits onboarding events by time, reports how the previous
 * session ended, and follows consent changes. AppsFlyer and TikTok keep their state across tests,
 * so setUp stops them and clears their events before each test. Each test launches the app first,
 * then calls the page interface through fromPage so the work the app posts to the main looper
 * runs. It then reads AppRule.scripts, which returns the scripts evaluated since the previous read
 * and empties that list.
 */
package com.welmevel.sup.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ironsource.mediationsdk.IronSource;
import com.tiktok.TikTokBusinessSdk;
import com.tiktok.appevents.base.TTBaseEvent;

import io.didomi.sdk.Didomi;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRule.RecordingWebView.class)
public class AnalyticsConsentTest {
    @Rule
    public final AppRule app = new AppRule();
    /**
     * The test asserts on this instance's devKey, running flag and event lists, so it must be the
     * same instance the app reports to.
     */
    private final AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();

    @Before
    public void setUp() {
        // Stopping before each test matters for the consent test, which expects running to be
        // false after launch and would otherwise see the value an earlier test left.
        appsFlyer.stop(true, null);
        appsFlyer.events.clear();
        appsFlyer.eventValues.clear();
        // TikTok's tracking flag and event list are static, so destroy and clear reset what the
        // previous test left.
        TikTokBusinessSdk.destroy();
        TikTokBusinessSdk.events.clear();
    }

    @Test
    public void trackersStartAtOnceWhenNoConsentIsAsked() {
        // With no consent-region qualifier, launch alone must set the build's dev key and link
        // domain and start both trackers.
        app.launch();
        assertEquals("local-dev-key", appsFlyer.devKey);
        assertArrayEquals(new String[]{"link.game.localhost"}, appsFlyer.oneLinkCustomDomains);
        assertTrue(appsFlyer.running);
        assertTrue(TikTokBusinessSdk.tracking);

        // onClientReady makes the app send its app data to the page, and that data must carry the
        // conversion data with an organic install status.
        app.fromPage(() -> app.page().onClientReady("7"));
        assertTrue(AppRule.scripts().contains("'appsflyerConversionData': '{\"af_status\":\"Organic\"}',"));
    }

    @Test
    public void eventsGoToEveryTracker() {
        app.launch();
        app.fromPage(() -> app.page().logNewRegistration("email"));
        app.fromPage(() -> app.page().logTutorialEvent("tutorial-1"));
        // Besides the two page events, the list must hold the first URL load that launch logs;
        // containsAll ignores order and any other events.
        assertTrue(appsFlyer.events.containsAll(java.util.Arrays.asList("bl_first_url_load", "af_complete_registration", "af_tutorial_completion")));
        // eventValues runs parallel to events, so the index of the registration event selects its
        // parameter map.
        assertEquals("email", appsFlyer.eventValues.get(appsFlyer.events.indexOf("af_complete_registration")).get("af_registration_method"));
        // The test expects launch to add no TikTok event, so index 0 is the registration and index
        // 1 is the tutorial.
        TTBaseEvent registration = TikTokBusinessSdk.events.get(0);
        assertEquals("REGISTRATION", registration.eventName);
        assertEquals("email", registration.properties.get("registration_method"));
        assertEquals("COMPLETE_TUTORIAL", TikTokBusinessSdk.events.get(1).eventName);
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(app.activity);
        // lastIndexOf takes the most recent sign_up event, and its Bundle carries the registration
        // method.
        Bundle signUp = firebase.eventParams.get(firebase.events.lastIndexOf("sign_up"));
        assertEquals("email", signUp.getString("method"));
    }

    @Test
    public void onboardingEventsStopAfter48Hours() throws Exception {
        try (LocalServer server = new LocalServer()) {
            app.launch();
            // Set 49 hours back, one hour past the 48-hour window; commit writes it synchronously,
            // so the next page event already reads the old first-open time.
            app.activity.appContext.userPreferences.editor
                    .putLong("firstOpenTime", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(49)).commit();
            // The deep link points the game at the local server, so any request the app made for
            // the shop event would show up in received.
            app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sup://open?customBaseURL="
                    + Uri.encode(server.url("/game/index.php")))));
            app.fromPage(() -> app.page().logShopOpen());
            assertTrue(appsFlyer.events.contains("bl_shop_open"));
            // The AppsFlyer event still fires, but poll waits one second and must get null,
            // meaning the server saw no request.
            assertNull(server.received.poll(1, TimeUnit.SECONDS));
        }
    }

    @Test
    public void lastSessionEndIsToldToTheNextSession() {
        ActivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        // Records one crash exit for this package, with pid 1 and status 0, which the first launch
        // finds in the exit history.
        shadowOf(manager).addApplicationExitInfo(RuntimeEnvironment.getApplication().getPackageName(), 1, ApplicationExitInfo.REASON_CRASH, 0);
        app.launch();
        // Pausing, stopping and destroying in that order is a normal close, which the second
        // launch reports as lastActionOnLastSession 'close'.
        app.controller.pause().stop().destroy();

        app.launch();
        app.fromPage(() -> app.page().onClientReady("7"));
        String appData = AppRule.scripts();
        assertTrue(appData, appData.contains("'lastActionOnLastSession': 'close',"));
        assertTrue(appData, appData.contains("'lastNativeCrashReason': 'REASON_CRASH',"));
        // A second onClientReady in the same session must send an empty crash reason, so the crash
        // is reported only once.
        app.fromPage(() -> app.page().onClientReady("7"));
        assertTrue("the reason is told once", AppRule.scripts().contains("'lastNativeCrashReason': '',"));
    }

    @Test
    @Config(qualifiers = "mcc001")
    public void consentChangesStartAndStopTrackersAndReachThePage() throws Exception {
        app.launch();
        assertFalse("nothing consented yet", appsFlyer.running);
        String scripts = AppRule.scripts();
        // At launch the page gets empty vendor and purpose lists in localStorage, followed by a
        // consent-update call.
        assertTrue(scripts, scripts.contains("localStorage.setItem(\"nativeDidomiConsentData\", \"{\\\"enabledVendorConsentIds\\\":[],\\\"enabledPurposeIds\\\":[]}\");"));
        assertTrue(scripts.contains("nativeAppInterface.onDidomiConsentUpdate();"));

        // This grants the personalized-ads purpose and the appsflyer vendor; idle runs the posted
        // consent handling before the checks.
        Didomi.getInstance().setUserStatus(Collections.singleton("select_personalized_ads"), Collections.singleton("appsflyer"));
        AppRule.idle();
        assertTrue(appsFlyer.running);
        assertEquals(Boolean.TRUE, IronSource.consent);
        assertTrue(AppRule.scripts().contains("\\\"enabledVendorConsentIds\\\":[\\\"appsflyer\\\"]"));

        // Withdrawal is checked without idle, so stopping AppsFlyer and setting IronSource consent
        // to false must happen synchronously inside the status change.
        Didomi.getInstance().setUserStatus(Collections.emptySet(), Collections.emptySet());
        assertFalse(appsFlyer.running);
        assertEquals(Boolean.FALSE, IronSource.consent);

        // The page's request must open the consent preferences by starting an activity with the
        // SHOW_PREFERENCES action.
        app.fromPage(() -> app.page().openDidomiPreferences());
        assertEquals("io.didomi.sdk.SHOW_PREFERENCES", shadowOf(app.activity).getNextStartedActivity().getAction());
    }
}
