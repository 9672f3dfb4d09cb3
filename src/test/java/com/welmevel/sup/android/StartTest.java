/*
 * Launches MainActivity with Robolectric's plain activity controller instead of the AppRule and
 * checks the start state. The game web view sits in the wrapper layout with its JavaScript bridge,
 * and the first URL and the device cookie are in place. The action queue timer runs while resumed
 * and stops on pause.
 */
package com.welmevel.sup.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.doradogames.conflictnations.worldwar3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchShowsTheGameAndRunsTheLifecycle() {
        // The android_id set here is expected back as the udid cookie on the game domain.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), "android_id", "device-1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        GameModule game = activity.appContext.gameModule;

        WebView webView = game.webView;
        FrameLayout wrapper = activity.findViewById(R.id.wrapperLayout);
        assertEquals(webView, wrapper.getChildAt(0));
        assertNotNull(shadowOf(webView).getJavascriptInterface("SupAndroidInterface"));
        Uri url = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        // The first page is loaded from the game host with source=android-app and r=app.
        assertEquals("www.game.localhost", url.getHost());
        assertEquals("android-app", url.getQueryParameter("source"));
        assertEquals("app", url.getQueryParameter("r"));
        assertTrue(CookieManager.getInstance().getCookie("http://game.localhost/").contains("udid=device-1"));
        assertTrue(game.actionQueue.timer.running);

        // Pausing stops the queue timer, so no polling happens in the background.
        controller.pause();
        assertFalse(game.actionQueue.timer.running);
        controller.stop().destroy();
    }
}
