// Stand-in for the TikTok Business SDK.
package com.tiktok;

import android.content.Context;

import com.tiktok.appevents.base.TTBaseEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Initialised with an app id; with auto start disabled it tracks nothing until startTrack. Events
 * are kept while it tracks; destroy ends it.
 */
public final class TikTokBusinessSdk {
    private static TTConfig config;
    public static boolean tracking;
    public static final List<TTBaseEvent> events = new ArrayList<>();

    private TikTokBusinessSdk() {
    }

    public static synchronized void initializeSdk(TTConfig ttConfig) {
        if (ttConfig.ttAppId == null || ttConfig.ttAppId.isEmpty()) {
            throw new IllegalArgumentException("TikTok app id is empty");
        }
        config = ttConfig;
        tracking = !ttConfig.autoStartDisabled;
    }

    public static synchronized boolean isInitialized() {
        return config != null;
    }

    public static synchronized void startTrack() {
        if (config != null) {
            tracking = true;
        }
    }

    public static synchronized void destroy() {
        config = null;
        tracking = false;
    }

    public static synchronized void trackTTEvent(TTBaseEvent event) {
        if (tracking) {
            // Only keeps the event in this list and sends nothing, whereas the TikTok SDK uploads
            // the events it tracks.
            events.add(event);
        }
    }

    public static final class TTConfig {
        public final Context context;
        public final String accessToken;
        public String appId;
        public String ttAppId;
        public boolean autoStartDisabled;

        public TTConfig(Context context, String accessToken) {
            this.context = context;
            this.accessToken = accessToken;
        }

        public TTConfig setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public TTConfig setTTAppId(String ttAppId) {
            this.ttAppId = ttAppId;
            return this;
        }

        public TTConfig disableAutoStart() {
            this.autoStartDisabled = true;
            return this;
        }
    }
}
