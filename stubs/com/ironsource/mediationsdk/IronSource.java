// Stand-in for the IronSource (LevelPlay) ads SDK.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A plain rewarded-video ad service with one placement, "DefaultRewardedVideo". Initialising it
 * for rewarded video loads an ad; showing the ad opens it, rewards the user, closes it and loads
 * the next one. Listeners are called on the main looper, as the real SDK does.
 */
public final class IronSource {
    public static final String DEFAULT_PLACEMENT = "DefaultRewardedVideo";

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final List<ImpressionDataListener> IMPRESSION_LISTENERS = new ArrayList<>();
    private static final Map<String, String> META_DATA = new HashMap<>();
    private static LevelPlayRewardedVideoListener rewardedVideoListener;
    public static String appKey;
    public static String userId;
    public static Boolean consent;
    public static boolean resumed;
    private static boolean available;

    private IronSource() {
    }

    public enum AD_UNIT {
        REWARDED_VIDEO("rewardedVideo");

        private final String value;

        AD_UNIT(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Stores the key and queues one instant load per rewarded-video unit, with no network request,
     * unlike the real SDK.
     */
    public static synchronized void init(Activity activity, String key, AD_UNIT... adUnits) {
        appKey = key;
        for (AD_UNIT unit : adUnits) {
            if (unit == AD_UNIT.REWARDED_VIDEO) {
                HANDLER.post(IronSource::loadRewardedVideo);
            }
        }
    }

    public static synchronized void setMetaData(String key, String value) {
        META_DATA.put(key, value);
    }

    public static synchronized void setUserId(String id) {
        userId = id;
    }

    public static synchronized void setConsent(boolean personalized) {
        consent = personalized;
    }

    /**
     * Both arguments are ignored, while the real SDK watches connectivity to update ad
     * availability.
     */
    public static void shouldTrackNetworkState(Context context, boolean track) {
    }

    public static synchronized void setLevelPlayRewardedVideoListener(LevelPlayRewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static synchronized void addImpressionDataListener(ImpressionDataListener listener) {
        IMPRESSION_LISTENERS.add(listener);
    }

    public static synchronized boolean isRewardedVideoAvailable() {
        return available;
    }

    /**
     * Null for a placement the service does not have.
     */
    public static Placement getRewardedVideoPlacementInfo(String placementName) {
        // The single placement and its reward of one "Virtual Item" are fixed here, where the real
        // SDK takes them from its server setup.
        return DEFAULT_PLACEMENT.equals(placementName)
                ? new Placement(0, DEFAULT_PLACEMENT, true, "Virtual Item", 1) : null;
    }

    /**
     * Always false in this stub, while the real SDK applies caps set for each placement.
     */
    public static boolean isRewardedVideoPlacementCapped(String placementName) {
        return false;
    }

    public static void showRewardedVideo(String placementName) {
        // Plays the whole ad at once on the main looper, with a fixed revenue of 0.01 per
        // impression, unlike the real SDK, which shows a full-screen ad and calls back as the user
        // watches.
        HANDLER.post(() -> {
            LevelPlayRewardedVideoListener listener;
            List<ImpressionDataListener> impressionListeners;
            boolean canShow;
            synchronized (IronSource.class) {
                listener = rewardedVideoListener;
                impressionListeners = new ArrayList<>(IMPRESSION_LISTENERS);
                canShow = available;
                available = false;
            }
            if (listener == null) {
                return;
            }
            AdInfo adInfo = new AdInfo();
            Placement placement = getRewardedVideoPlacementInfo(placementName);
            if (!canShow || placement == null) {
                listener.onAdShowFailed(new IronSourceError(509, canShow ? "Placement not found: " + placementName : "Show Fail - No ads to show"), adInfo);
                return;
            }
            listener.onAdOpened(adInfo);
            for (ImpressionDataListener impressionListener : impressionListeners) {
                impressionListener.onImpressionSuccess(new ImpressionData(placementName, 0.01));
            }
            listener.onAdRewarded(placement, adInfo);
            listener.onAdClosed(adInfo);
            listener.onAdUnavailable();
            HANDLER.post(IronSource::loadRewardedVideo);
        });
    }

    public static synchronized void onResume(Activity activity) {
        resumed = true;
    }

    public static synchronized void onPause(Activity activity) {
        resumed = false;
    }

    private static void loadRewardedVideo() {
        LevelPlayRewardedVideoListener listener;
        synchronized (IronSource.class) {
            available = true;
            listener = rewardedVideoListener;
        }
        if (listener != null) {
            listener.onAdAvailable(new AdInfo());
        }
    }
}
