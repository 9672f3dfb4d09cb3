package com.welmevel.sup.android;

import android.util.Log;

import app.callback.MultiCallbackHandler;

import com.doradogames.conflictnations.worldwar3.R;
import com.tiktok.TikTokBusinessSdk;

/**
 * Starts TikTok Business SDK tracking, but only once the SDK is initialised
 * and while {@link #stopped} is not set. Also holds the TikTok app id and
 * secret read from resources.
 */
public final class TikTokTracker {

    public final String appId;
    public boolean stopped = false;
    public final String appSecret;

    /**
     * @param activity host activity.
     * @param logger not used by this class.
     * @param activityHolder holds the {@link MainActivity} whose resources
     *                       supply the TikTok config.
     */
    public TikTokTracker(MainActivity activity, AppLogger logger, MultiCallbackHandler activityHolder) {
        // activityHolder.target must be a MainActivity. Both values are read once, here.
        MainActivity holderActivity = (MainActivity) activityHolder.target;
        this.appId = holderActivity.getResources().getString(R.string.tiktok_app_id);
        this.appSecret = holderActivity.getResources().getString(R.string.tiktok_app_secret);
    }

    /**
     * Call TikTok Business SDK's {@code startTrack()} if the SDK is initialised
     * and {@link #stopped} is not set; otherwise only log.
     */
    public final void startTikTokTrack() {
        // Both conditions must hold. A call made before SDK initialisation is only logged and not
        // retried, so a later call is needed.
        if (TikTokBusinessSdk.isInitialized() && !this.stopped) {
            Log.i("com.welmevel.sup.android.y", "TikTok start");
            TikTokBusinessSdk.startTrack();
        } else {
            Log.i("com.welmevel.sup.android.y", "TikTok not initialized yet or stopped");
        }
    }
}
