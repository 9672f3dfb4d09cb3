/*
 * Robolectric tests that start the app through AppRule, call the page's bridge methods inside
 * fromPage, and check the JavaScript the app sends back as read from AppRule.scripts(). They also
 * check the state left in the IronSource, FirebaseAnalytics and RegulationsManager objects. setUp
 * clears IronSource's static fields and the exceptions Crashlytics has recorded before each test,
 * so one test's values cannot satisfy another's asserts.
 */
package com.welmevel.sup.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.cache.RegulationsManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ironsource.mediationsdk.IronSource;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRule.RecordingWebView.class)
public class AdsTest {
    /**
     * The placement as Gson writes it, with the field names of the placement object; the reward
     * and placement-info checks expect this exact text.
     */
    private static final String PLACEMENT_JSON = "{\"mPlacementId\":0,\"mPlacementName\":\"DefaultRewardedVideo\","
            + "\"mIsDefault\":true,\"mRewardName\":\"Virtual Item\",\"mRewardAmount\":1}";

    @Rule
    public final AppRule app = new AppRule();

    @Before
    public void setUp() {
        // These fields are static, so they keep their values from one test to the next unless they
        // are reset here.
        IronSource.appKey = null;
        IronSource.userId = null;
        IronSource.resumed = false;
        FirebaseCrashlytics.getInstance().recorded.clear();
    }

    @Test
    public void ironSourceStartsOnlyWithAnAppKeyAndTheTypesItKnows() {
        app.launch();
        assertTrue("lifecycle is forwarded once the app has a key", IronSource.resumed);

        // Asking for "banner" makes the init fail: no app key is set, and exactly one
        // UnsupportedOperationException is recorded.
        app.fromPage(() -> app.page().initIronSrcWithSupportedTypes("user-1", "key-2", Arrays.asList("rewardedVideo", "banner")));
        assertNull(IronSource.appKey);
        assertEquals(1, AppRule.recorded(UnsupportedOperationException.class));

        AppRule.scripts();
        // With "offerwall" in place of "banner" the init succeeds, and the page is told the
        // offerwall is not yet available.
        app.fromPage(() -> app.page().initIronSrcWithSupportedTypes("user-1", "key-2", Arrays.asList("rewardedVideo", "offerwall")));
        assertEquals("key-2", IronSource.appKey);
        assertEquals("user-1", IronSource.userId);
        String scripts = AppRule.scripts();
        assertTrue(scripts.contains("adManager.onRewardedVideoAvailabilityChanged(true);"));
        assertTrue(scripts.contains("nativeAppInterface.onOfferwallAvailable(false);"));

        // After an empty app key, pausing the activity leaves resumed true, because the pause is
        // not passed on.
        app.fromPage(() -> app.page().initIronSrcWithAppKey("user-1", ""));
        app.controller.pause();
        assertTrue("no key, so the pause is not forwarded", IronSource.resumed);
    }

    @Test
    public void rewardedVideoEventsAndTheRewardReachThePage() {
        app.launch();
        app.fromPage(() -> app.page().initIronSrc("user-1"));
        AppRule.scripts();
        app.fromPage(() -> app.page().showRewardedVideo("DefaultRewardedVideo"));
        String scripts = AppRule.scripts();
        String[] expected = {"adManager.onRewardedVideoAdOpened();", "adManager.onRewardedVideoAdStarted();",
                "lastOpenedAdImpressionData", "adManager.onRewardedVideoAdRewarded(" + PLACEMENT_JSON + ");",
                "adManager.onRewardedVideoAdEnded();", "adManager.onRewardedVideoAdClosed();",
                "adManager.onRewardedVideoAvailabilityChanged(false);", "adManager.onRewardedVideoAvailabilityChanged(true);"};
        // Each expected script must be found after the previous match. at starts at -1, so the
        // first search begins at 0; if the first match is at 10, the next search starts at 11.
        int at = -1;
        for (String event : expected) {
            int next = scripts.indexOf(event, at + 1);
            assertTrue(event, next > at);
            at = next;
        }
        assertTrue(FirebaseAnalytics.getInstance(app.activity).events.contains("ad_impression"));

        // The first call is made directly and the second through fromPage; after both, a
        // show-failed callback with error code 509 is expected.
        app.page().showRewardedVideo("DefaultRewardedVideo");
        app.fromPage(() -> app.page().showRewardedVideo("DefaultRewardedVideo"));
        assertTrue(AppRule.scripts().contains("adManager.onRewardedVideoAdShowFailed({\"mErrorCode\":509,"));
    }

    @Test
    public void placementInfoHasOneEntryPerRequestedNameInOrder() {
        app.launch();
        // The result array has one entry per name, in request order, and null for the unknown
        // name.
        app.fromPage(() -> app.page().getRewardedVideoPlacementInfo(new String[]{"DefaultRewardedVideo", "NoSuchPlacement"}));
        assertTrue(AppRule.scripts().contains("adManager.onRewardedVideoPlacementInfoReceived([" + PLACEMENT_JSON + ",null]);"));
        assertEquals(0, AppRule.recorded(org.json.JSONException.class));
    }

    @Test
    public void offerwallConnectsShowsAndCloses() {
        app.launch();
        app.fromPage(() -> app.page().initTapjoy("user-1", "sdk-key", "Offerwall"));
        // endsWith checks that the availability call is the last statement sent, wrapped in the
        // try and catch that surround each script.
        assertTrue(AppRule.scripts().endsWith("nativeAppInterface.onOfferwallAvailable(true);  } catch (e) {    console.error(e.message);    if (window.onException) {      window.onException(new Error(e.message));    } else if (window.iframe && window.iframe.contentWindow && window.iframe.contentWindow.onException) {      window.iframe.contentWindow.onException(new Error(e.message));    }  }})();"));

        app.fromPage(() -> app.page().showOfferwall("Offerwall"));
        String scripts = AppRule.scripts();
        int opened = scripts.indexOf("nativeAppInterface.onOfferwallOpened();");
        int closed = scripts.indexOf("nativeAppInterface.onOfferwallClosed();");
        assertTrue(opened >= 0 && closed > opened);
        // Availability is reported as true again after the close.
        assertTrue(scripts.indexOf("onOfferwallAvailable(true)", closed) > closed);

        app.fromPage(() -> app.page().setPersonalizedAdsConsent(true));
        // Setting consent to true leaves consentStatus at 2 and IronSource's consent at TRUE.
        assertEquals(2, RegulationsManager.getInstance().consentStatus);
        assertEquals(Boolean.TRUE, IronSource.consent);
    }
}
