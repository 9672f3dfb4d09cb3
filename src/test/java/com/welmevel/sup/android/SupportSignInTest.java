/*
 * Covers the page calls for help and review screens, the Google and Facebook sign-in results
 * returning to the activity, the advertising ID in the app data, and crash recording. Help screens
 * are checked through the action and config map of the activity they start. Sign-in is checked
 * through the SSO address then loaded into the web view and the bl_reg_step event sent to
 * AppsFlyer. Fakes reached through getInstance() are emptied in setUp so that indexes and counts
 * start from zero.
 */
package com.welmevel.sup.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.common.api.ApiException;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import helpdesk.HelpshiftUi;

import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import stats.TimingRegistry;
import support.HelpshiftSession;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRule.RecordingWebView.class)
public class SupportSignInTest {
    @Rule
    public final AppRule app = new AppRule();

    @Before
    public void setUp() {
        FirebaseCrashlytics.getInstance().recorded.clear();
        AppsFlyerLib.getInstance().events.clear();
        AppsFlyerLib.getInstance().eventValues.clear();
    }

    /**
     * Takes the next activity the app started, checks its action and returns its config extra as a
     * map. Each call consumes one started activity, so the calls must follow the order in which
     * the screens were opened.
     */
    private Map<String, Object> shownConfig(String action) {
        Intent shown = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(action, shown.getAction());
        return (Map<String, Object>) shown.getSerializableExtra("config");
    }

    @Test
    public void faqAndChatOpenWithTheConfigurationBuiltFromThePageJson() {
        app.launch();
        // Launch sets up the Helpshift session with its app ID and English as the language.
        assertEquals("local-helpshift-app", HelpshiftSession.instance.appId);
        assertEquals("en", HelpshiftSession.instance.language);

        // The page JSON becomes custom metadata, with the number kept as an integer and the nested
        // team object dropped. It also becomes type-and-value issue fields: betaLevel Beta turns
        // into boolean true, userID into a number and username into single-line text.
        app.fromPage(() -> app.page().openFAQ("{\"userID\":42,\"gameID\":7,\"username\":\"ann\",\"betaLevel\":\"Beta\",\"team\":{\"id\":1}}"));
        Map<String, Object> faq = shownConfig(HelpshiftUi.ACTION_FAQ);
        Map<String, Object> metadata = (Map<String, Object>) faq.get("customMetadata");
        assertEquals(42, metadata.get("userID"));
        assertFalse(metadata.containsKey("team"));
        Map<String, Object> fields = (Map<String, Object>) faq.get("customIssueFields");
        assertArrayEquals(new String[]{"boolean", "true"}, (String[]) fields.get("beta"));
        assertArrayEquals(new String[]{"number", "42"}, (String[]) fields.get("userid"));
        assertArrayEquals(new String[]{"singleline", "ann"}, (String[]) fields.get("username"));

        // With hasArbitraryTypes set, each entry states its own type and value. Metadata keeps the
        // values, with the list as a JSONArray, while issue fields hold the value as text, with
        // the list as its JSON.
        app.fromPage(() -> app.page().openLiveSupportChat("{\"hasArbitraryTypes\":true,"
                + "\"level\":{\"type\":\"number\",\"value\":12},\"tags\":{\"type\":\"multiselect\",\"value\":[\"a\",\"b\"]}}"));
        Map<String, Object> chat = shownConfig(HelpshiftUi.ACTION_CHAT);
        Map<String, Object> meta = (Map<String, Object>) chat.get("customMetadata");
        assertEquals(12, meta.get("level"));
        assertTrue(meta.get("tags") instanceof JSONArray);
        Map<String, Object> custom = (Map<String, Object>) chat.get("customIssueFields");
        assertArrayEquals(new String[]{"multiselect", "[\"a\",\"b\"]"}, (String[]) custom.get("tags"));
        // The chat config also turns on the conversation info screen, and an api timing is
        // recorded.
        assertEquals(Boolean.TRUE, chat.get("showConversationInfoScreen"));
        assertTrue(TimingRegistry.timings.containsKey("api"));
    }

    @Test
    public void reviewFlowIsLaunchedWithTheReviewInfo() {
        app.launch();
        // The count is taken before and after, so the call must add exactly one launched review
        // flow.
        int before = ReviewManagerFactory.create(app.activity).launched.size();
        app.fromPage(() -> app.page().openAppReview());
        assertEquals(before + 1, ReviewManagerFactory.create(app.activity).launched.size());
    }

    @Test
    public void googleSignInResultLoadsTheSsoAddressOrCountsItsFailure() {
        app.launch();
        // A successful result with a server auth code loads the SSO address with ref googleSignIn
        // and the code, and reports success.
        app.activity.onActivityResult(12349001, Activity.RESULT_OK, new Intent().putExtra("serverAuthCode", "code-1"));
        AppRule.idle();
        assertEquals("http://sso.game.localhost/index.php?r=app&source=android-app&&eID=sso&ref=googleSignIn&titleID=1&code=code-1",
                shadowOf(app.webView()).getLastLoadedUrl());
        assertEquals("success", AppsFlyerLib.getInstance().eventValues.get(AppsFlyerLib.getInstance().events.indexOf("bl_reg_step")).get("reg_step"));

        // A cancel without a status code is reported as error and records an ApiException. With
        // statusCode 12501 it is reported as cancel instead.
        app.activity.onActivityResult(12349001, Activity.RESULT_CANCELED, new Intent());
        assertEquals("error", AppsFlyerLib.getInstance().eventValues.get(AppsFlyerLib.getInstance().events.lastIndexOf("bl_reg_step")).get("reg_step"));
        assertTrue(FirebaseCrashlytics.getInstance().recorded.stream().anyMatch(t -> t instanceof ApiException));
        app.activity.onActivityResult(12349001, Activity.RESULT_CANCELED, new Intent().putExtra("statusCode", 12501));
        assertEquals("cancel", AppsFlyerLib.getInstance().eventValues.get(AppsFlyerLib.getInstance().events.lastIndexOf("bl_reg_step")).get("reg_step"));
    }

    @Test
    public void facebookLoginResultLoadsTheSsoAddressWithTheAccessToken() {
        app.launch();
        QueueData tracker = app.activity.appContext.supService.accessTokenTracker;
        // The access token tracker is switched on at launch and off again on destroy.
        assertTrue(tracker.flag);
        String before = shadowOf(app.webView()).getLastLoadedUrl();
        // The web view client intercepts the Facebook login page and starts login for a result
        // instead of loading it.
        assertTrue(shadowOf(app.webView()).getWebViewClient().shouldOverrideUrlLoading(app.webView(), WebRequests.request("https://www.facebook.com/login")));
        ShadowActivity.IntentForResult login = shadowOf(app.activity).getNextStartedActivityForResult();
        // A cancelled login leaves the web view on its previous address.
        app.activity.onActivityResult(login.requestCode, Activity.RESULT_CANCELED, new Intent());
        AppRule.idle();
        assertEquals(before, shadowOf(app.webView()).getLastLoadedUrl());

        // A successful result loads the SSO address with ref facebookSignIn and the token, and
        // reports success for method facebook.
        app.activity.onActivityResult(login.requestCode, Activity.RESULT_OK, new Intent().putExtra("access_token", "token-1"));
        AppRule.idle();
        assertEquals("http://sso.game.localhost/index.php?r=app&source=android-app&&eID=sso&ref=facebookSignIn&titleID=1&code=token-1",
                shadowOf(app.webView()).getLastLoadedUrl());
        Map<String, Object> step = AppsFlyerLib.getInstance().eventValues.get(AppsFlyerLib.getInstance().events.lastIndexOf("bl_reg_step"));
        assertEquals("facebook", step.get("reg_method"));
        assertEquals("success", step.get("reg_step"));

        app.controller.pause().stop().destroy();
        assertFalse(tracker.flag);
    }

    @Test
    public void advertisingIdReachesTheAppInfoUnlessTrackingIsLimited() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "advertising_id", "ad-id-1");
        app.launch();
        // The advertising ID is stored as GAID asynchronously, so the loop waits up to about 5
        // seconds before the app data is checked.
        for (int i = 0; i < 250 && app.activity.appContext.userPreferences.preferences.getString("GAID", null) == null; i++) {
            Thread.sleep(20);
            AppRule.idle();
        }
        app.fromPage(() -> app.page().onClientReady("7"));
        assertTrue(AppRule.scripts().contains("'googleAdvertisingID': 'ad-id-1',"));

        // With ad tracking limited, a new launch removes the stored GAID; the loop again waits up
        // to about 5 seconds.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "limit_ad_tracking", 1);
        app.controller.pause().stop().destroy();
        app.launch();
        for (int i = 0; i < 250 && app.activity.appContext.userPreferences.preferences.contains("GAID"); i++) {
            Thread.sleep(20);
            AppRule.idle();
        }
        assertNull(app.activity.appContext.userPreferences.preferences.getString("GAID", null));
    }

    @Test
    public void crashReportsAreRecordedAndSampled() {
        app.launch();
        // A plain error message is recorded as a throwable carrying that message.
        app.activity.recordErrorMessage("billing went away");
        assertTrue(FirebaseCrashlytics.getInstance().recorded.stream().anyMatch(t -> "billing went away".equals(t.getMessage())));
        // The last argument acts as a sampling rate: 0.0 records nothing and 1.0 records the
        // exception once.
        app.activity.recordException("rare", new IllegalStateException("never sampled"), 0.0);
        assertEquals(0, AppRule.recorded(IllegalStateException.class));
        app.activity.recordException("always", new IllegalStateException("always sampled"), 1.0);
        assertEquals(1, AppRule.recorded(IllegalStateException.class));
    }
}
