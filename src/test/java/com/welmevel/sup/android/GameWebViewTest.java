/*
 * Exercises the game WebView that MainActivity builds: the URL it picks from deep links and the
 * saved game, its cookies and user agent, the splash and the offline and error pages, recovery
 * after renderer crashes, the back key, asset caching, and which navigations go to native sign-in
 * or another app. Tests get the app's WebViewClient from the Robolectric shadow and call its
 * callbacks directly, with requests and errors made by WebRequests. They then check the last URL
 * each WebView loaded. LocalServer answers real HTTP requests on this machine for the caching
 * test.
 */
package com.welmevel.sup.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.appsflyer.AppsFlyerLib;
import com.doradogames.conflictnations.worldwar3.R;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRule.RecordingWebView.class)
public class GameWebViewTest {
    @Rule
    public final AppRule app = new AppRule();

    private static String loaded(WebView webView) {
        // Reads the shadow's record of the last URL loaded into that WebView.
        return shadowOf(webView).getLastLoadedUrl();
    }

    private WebViewClient client() {
        // Looked up through the current WebView on each call, so it follows a WebView that a
        // renderer crash replaced.
        return shadowOf(app.webView()).getWebViewClient();
    }

    @Test
    public void deepLinkChoosesServerStageAndParameters() {
        app.launch();
        // customBaseURL is percent-encoded. With env alpha and taskID T7 the host becomes the
        // lowercased alpha-t7 subdomain of the game domain, the path is kept, source and r are
        // added, and the unknown x passes through.
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("sup://open?customBaseURL=http%3A%2F%2Fwww.game.localhost%2Fother%2Findex.php&env=alpha&taskID=T7&x=1")));

        Uri url = Uri.parse(loaded(app.webView()));
        assertEquals("alpha-t7.game.localhost", url.getHost());
        assertEquals("/other/index.php", url.getPath());
        assertEquals("android-app", url.getQueryParameter("source"));
        assertEquals("app", url.getQueryParameter("r"));
        assertEquals("1", url.getQueryParameter("x"));

        // a link without a query keeps the base address and adds nothing
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sup://open")));
        // The string null must not appear, so absent parameters add nothing to the URL.
        assertFalse(loaded(app.webView()).contains("null"));

        // a base address outside the game's domain is not taken
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("sup://open?customBaseURL=http%3A%2F%2Fwww.other.localhost%2Findex.php")));
        // The rejected base leaves the app on the game's default host.
        assertEquals("www.game.localhost", Uri.parse(loaded(app.webView())).getHost());
    }

    @Test
    public void remoteDebuggingIsOffInAReleaseBuild() {
        // Setting the static flag to true first proves that launch calls
        // setWebContentsDebuggingEnabled(false), rather than just never calling it.
        AppRule.RecordingWebView.debugging = true;
        app.launch();
        assertFalse(AppRule.RecordingWebView.debugging);
    }

    @Test
    public void lastAttemptedGameIsReopenedUnlessTheSessionWasClosed() {
        AppsFlyerLib.getInstance().events.clear();
        app.launch();
        // Remembers game 42 without running posted work; tryReload must then load play.php with
        // gameID=42 as the last parameter and log the second URL load.
        app.page().beforeLoadAnotherGame("42");
        app.fromPage(() -> app.page().tryReload());
        String url = loaded(app.webView());
        assertTrue(url, url.contains("/play.php?") && url.endsWith("&gameID=42"));
        assertTrue(AppsFlyerLib.getInstance().events.contains("bl_second_url_load"));

        // Game 43 is remembered, but the activity then closes normally, so the next launch loads
        // the start page with no gameID.
        app.page().beforeLoadAnotherGame("43");
        app.controller.pause().stop().destroy();
        app.launch();
        assertFalse(loaded(app.webView()).contains("gameID"));
    }

    @Test
    public void cookiesAndUserAgentCarryTheAppIdentity() {
        app.launch();
        // The sup_analytics value is URL-encoded JSON, so the expected fragment is the encoded
        // opening brace.
        String cookies = CookieManager.getInstance().getCookie("http://game.localhost/");
        for (String cookie : new String[]{"source=android-app", "udid=device-1", "app_publisher_id=1",
                "app_bundle_id=com.doradogames.conflictnations.worldwar3", "sup_analytics=%7B"}) {
            assertTrue(cookie, cookies.contains(cookie));
        }
        String userAgent = app.webView().getSettings().getUserAgentString();
        // The suffix carries build number 250, version 0.250, OS SDK 35, title 1 and the device id
        // that AppRule.launch wrote to the settings.
        assertTrue(userAgent, userAgent.endsWith(" WelmevelNativeApp/android-app WelmevelNativeAppBuildNumber/250"
                + " WelmevelNativeAppVersion/0.250 WelmevelNativeAppOsSdk/35 WelmevelTitleId/1 WelmevelUDID/device-1"));
    }

    @Test
    public void splashShowsTheLoadingAnimationUntilTheGameIsLoaded() {
        app.launch();
        View splash = app.activity.findViewById(R.id.splash_screen);
        LinearLayout image = app.activity.findViewById(R.id.splash_screen_image);
        // The splash image container holds a WebView as its first child, which plays the bundled
        // loading GIF.
        assertEquals("file:///android_asset/images/loading.gif", loaded((WebView) image.getChildAt(0)));
        assertEquals(View.VISIBLE, splash.getVisibility());

        app.fromPage(() -> app.page().onContentLoaded());
        // onContentLoaded hides the splash with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, splash.getVisibility());
    }

    @Test
    public void offlinePageShowsUntilTheNetworkReturns() {
        // Offline is set before launch, so the first page start already finds no internet
        // capability.
        AppRule.online(false);
        app.launch();
        WebView game = app.webView();
        // Called by hand with the URL the game WebView loaded; as the assertions show, the app
        // shows the offline page from this callback.
        client().onPageStarted(game, loaded(game), null);
        WebView offline = app.game().offlineWebView;
        assertEquals("file:///android_asset/offline/offline.html", loaded(offline));
        assertEquals(View.VISIBLE, offline.getVisibility());

        // Loading about:blank first makes the startsWith check below prove a fresh load of the
        // game's index page.
        game.loadUrl("about:blank");
        AppRule.online(true);
        // The connectivity broadcast, now with internet present, must hide the offline view and
        // reload the game.
        app.activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        AppRule.idle();
        assertEquals(View.INVISIBLE, offline.getVisibility());
        assertTrue(loaded(game).startsWith("http://www.game.localhost/index.php?"));

        // a load error of the game's own host shows the error page
        client().onReceivedError(game, WebRequests.request("http://www.game.localhost/index.php"),
                WebRequests.error(WebViewClient.ERROR_CONNECT, "refused"));
        // ERROR_CONNECT on the game's own host loads error.html into the same overlay WebView that
        // shows the offline page.
        assertEquals("file:///android_asset/error/error.html", loaded(offline));
        assertEquals(View.VISIBLE, offline.getVisibility());
    }

    @Test
    public void lostRendererIsReplacedThreeTimes() {
        app.launch();
        for (int i = 0; i < 3; i++) {
            WebView before = app.webView();
            // Each of three crashes is handled (returns true), swaps in a new WebView and records
            // the internal-error user action.
            assertTrue(client().onRenderProcessGone(before, WebRequests.rendererCrashed()));
            assertNotSame(before, app.webView());
            assertEquals("crash_webview_internal_error", app.activity.appContext.analytics.getLastUserAction());
        }
        WebView last = app.webView();
        // The fourth crash passes the limit: the game WebView becomes null and the limit-reached
        // action is recorded.
        client().onRenderProcessGone(last, WebRequests.rendererCrashed());
        assertNull(app.webView());
        assertEquals("crash_webview_recover_limit_reached", app.activity.appContext.analytics.getLastUserAction());
    }

    @Test
    public void backKeyGoesToTheGameInsideAGameElseBack() {
        app.launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(app.webView()).setCanGoBack(true);
        // With history to go back to and no game open, the back key calls goBack once.
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(app.webView()).getGoBackInvocations());

        // Loading a play.php URL counts as being inside a game, so the next back press calls the
        // page's handler and goBack stays at 1.
        app.activity.postURLLoad("http://www.game.localhost/play.php?gameID=7");
        AppRule.idle();
        // Drains earlier scripts so that the check below sees only this back press.
        AppRule.scripts();
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        AppRule.idle();
        assertEquals(1, shadowOf(app.webView()).getGoBackInvocations());
        assertTrue(AppRule.scripts().contains("nativeAppInterface.handleBackButtonClick();"));
    }

    @Test
    public void cacheableAssetIsFetchedOnceThenServedFromTheCache() throws Exception {
        try (LocalServer server = new LocalServer()) {
            app.launch();
            String url = server.url("/cdn/app.js?123");
            // The first request for version 123 misses the cache, so it is fetched from the
            // server, which counts one request.
            assertEquals("var game = 1;", read(client().shouldInterceptRequest(app.webView(), WebRequests.request(url))));
            assertEquals(1, server.requests.size());

            app.controller.pause().stop().destroy();
            app.launch();
            // After a relaunch the same URL is served from the on-disk cache, and the server count
            // stays at 1.
            WebResourceResponse cached = client().shouldInterceptRequest(app.webView(), WebRequests.request(url));
            assertEquals("var game = 1;", read(cached));
            assertEquals(1, server.requests.size());

            File oldFile = new File(app.game().assetCache.getCachedFilePath(url));
            assertTrue(oldFile.exists());
            String newVersion = server.url("/cdn/app.js?124");
            // Version 124 is fetched again, making two requests; the file cached for 123 is
            // deleted and one for 124 is written.
            assertEquals("var game = 1;", read(client().shouldInterceptRequest(app.webView(), WebRequests.request(newVersion))));
            assertEquals(2, server.requests.size());
            assertFalse(oldFile.exists());
            assertTrue(new File(app.game().assetCache.getCachedFilePath(newVersion)).exists());

            WebResourceResponse asset = client().shouldInterceptRequest(app.webView(),
                    WebRequests.request("http://www.game.localhost/images/loading.gif"));
            assertEquals("image/gif", asset.getMimeType());
        }
    }

    private static String read(WebResourceResponse response) throws Exception {
        // Reads the whole body as UTF-8 and then closes the stream.
        try (InputStream in = response.getData()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void signInLinksGoNativeAndOtherNavigationStopsSounds() {
        app.launch();
        // The Google sign-in URL is taken over and started for a result with request code
        // 12349001, Facebook login starts its LOGIN action, and the game's own page returns false
        // so the WebView loads it.
        assertTrue(client().shouldOverrideUrlLoading(app.webView(), WebRequests.request("https://accounts.google.com/o/oauth2")));
        assertEquals(12349001, shadowOf(app.activity).getNextStartedActivityForResult().requestCode);
        assertTrue(client().shouldOverrideUrlLoading(app.webView(), WebRequests.request("https://www.facebook.com/login")));
        assertEquals("com.facebook.login.LOGIN", shadowOf(app.activity).getNextStartedActivityForResult().intent.getAction());
        assertFalse(client().shouldOverrideUrlLoading(app.webView(), WebRequests.request("http://www.game.localhost/index.php")));

        // openExternalURL passes the address to another app with an ACTION_VIEW intent.
        app.fromPage(() -> app.page().openExternalURL("https://example.org/news"));
        Intent external = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://example.org/news", external.getDataString());
    }
}
