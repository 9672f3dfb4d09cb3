// Stand-in for the AppsFlyer attribution SDK.
package com.appsflyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.appsflyer.share.AppsFlyerConversionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Attribution for the app. The session is ready once the library is initialised; events are kept
 * while tracking runs (started and not stopped). Each session start attributes the install: the
 * stand-in sees every install as organic. Callbacks come on the main looper.
 */
public final class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String uid = System.currentTimeMillis() + "-" + Math.abs(new Random().nextLong());
    private AppsFlyerConversionListener conversionListener;

    public String devKey;
    public String[] oneLinkCustomDomains;
    public boolean running;
    public String userEmail;
    public final List<String> events = new ArrayList<>();
    public final List<Map<String, Object>> eventValues = new ArrayList<>();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setOneLinkCustomDomain(String... domains) {
        this.oneLinkCustomDomains = domains;
    }

    public synchronized void init(String key, AppsFlyerConversionListener listener, Context context) {
        this.devKey = key;
        this.conversionListener = listener;
    }

    public void registerSessionReadyListener(SessionReadyListener listener) {
        handler.post(() -> {
            if (devKey != null) {
                listener.onSessionReady();
            }
        });
    }

    public synchronized void start(Context context) {
        boolean newSession = !running;
        running = true;
        if (newSession && conversionListener != null) {
            AppsFlyerConversionListener listener = conversionListener;
            handler.post(() -> {
                Map<String, Object> data = new HashMap<>();
                data.put("af_status", "Organic");
                data.put("is_first_launch", Boolean.TRUE);
                listener.onConversionDataSuccess(data);
            });
        }
    }

    public synchronized void stop(boolean stop, Context context) {
        running = !stop;
    }

    /**
     * Events are only kept in memory here, while the library sends them to its servers.
     */
    public synchronized void logEvent(Context context, String eventName, Map<String, Object> values) {
        if (running) {
            events.add(eventName);
            eventValues.add(values);
        }
    }

    public String getAppsFlyerUID(Context context) {
        return uid;
    }

    public synchronized void clearUserPii() {
        userEmail = null;
    }

    public synchronized void setUserEmail(String email) {
        userEmail = email;
    }
}
