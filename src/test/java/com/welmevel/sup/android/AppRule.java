package com.welmevel.sup.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Launches MainActivity as the system does and acts as the game page: it calls the JavaScript
 * interface and reads what the app evaluates in its WebViews (RecordingWebView, which the tests
 * install with @Config(shadows = ...)).
 */
final class AppRule extends ExternalResource {
    static final List<String> EVALUATED = new ArrayList<>();
    static final List<String> ANSWERABLE = new ArrayList<>();
    static final List<ValueCallback<String>> CALLBACKS = new ArrayList<>();

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            EVALUATED.add(script);
            ANSWERABLE.add(script);
            CALLBACKS.add(callback);
        }
    }

    final List<ActivityController<MainActivity>> launched = new ArrayList<>();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /**
     * Each test ends its activities, so their receivers and timers are gone for the next one.
     */
    @Override
    protected void after() {
        for (ActivityController<MainActivity> each : launched) {
            each.close();
        }
    }

    AppRule launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    AppRule launch(Intent intent) {
        Context context = RuntimeEnvironment.getApplication();
        Settings.System.putString(context.getContentResolver(), "android_id", "device-1");
        EVALUATED.clear();
        ANSWERABLE.clear();
        CALLBACKS.clear();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        launched.add(controller);
        activity = controller.get();
        idle();
        return this;
    }

    /**
     * How many throwables of the type the crash reporter holds.
     */
    static long recorded(Class<?> type) {
        return FirebaseCrashlytics.getInstance().recorded.stream().filter(type::isInstance).count();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void online(boolean online) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    GameModule game() {
        return activity.appContext.gameModule;
    }

    WebView webView() {
        return game().webView;
    }

    SupAndroidInterface page() {
        return (SupAndroidInterface) shadowOf(webView()).getJavascriptInterface("SupAndroidInterface");
    }

    /**
     * Runs a call as the page makes it, then lets the app's posted work run.
     */
    void fromPage(Runnable call) {
        call.run();
        idle();
    }

    /**
     * Answers, as the page, the latest script the app evaluated that contains the given text.
     */
    static void answer(String scriptPart, String value) {
        for (int i = ANSWERABLE.size() - 1; i >= 0; i--) {
            if (ANSWERABLE.get(i).contains(scriptPart)) {
                CALLBACKS.get(i).onReceiveValue(value);
                idle();
                return;
            }
        }
        throw new AssertionError("the app evaluated no script with " + scriptPart);
    }

    /**
     * Every script the app evaluated since the last call, joined.
     */
    static String scripts() {
        String scripts = String.join("\n", EVALUATED);
        EVALUATED.clear();
        return scripts;
    }
}
