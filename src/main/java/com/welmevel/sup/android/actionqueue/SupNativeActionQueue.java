/*
 * Holds the shared state that the action-queue classes reach through public fields, and starts the
 * polling that feeds them. The constructor hands a QueuedActionsPoller to a HandlerTimer.
 * QueuedActionsCallback parses the poll reply and submits each entry to executor. On that thread,
 * QueuedActionRunnable calls createHandler, which turns the action name into an InitActionHandler
 * or SupInterfaceActionHandler with a numeric id, and the handler then calls androidInterface.
 * Because executor has a single thread, queued actions run one at a time in the order they were
 * submitted.
 */
package com.welmevel.sup.android.actionqueue;

import app.cache.EventLogger;

import timing.HandlerTimer;

import com.welmevel.sup.android.MainActivity;
import com.welmevel.sup.android.SupAndroidInterface;
import com.welmevel.sup.android.SupMainActivity;
import com.welmevel.sup.android.WebViewBridge;
import com.google.gson.Gson;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Collect actions that the web app wants and send them to the android interface.
 */
public final class SupNativeActionQueue {

    /**
     * A single Gson instance, reused by QueuedActionsCallback for every reply.
     */
    public final Gson gson = new Gson();
    /**
     * Has one worker thread, so handlers never run at the same time as each other and see actions
     * in submission order; callbacks stop submitting once it is shut down.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final SupMainActivity mainActivity;
    public final SupAndroidInterface androidInterface;
    public final WebViewBridge webBridge;
    /**
     * Handlers call its toStringArray to turn JSON arrays into String arrays.
     */
    public final EventLogger jsonUtils;
    public final HandlerTimer timer;

    public SupNativeActionQueue(
            MainActivity mainActivity,
            SupAndroidInterface iface,
            WebViewBridge webBridge,
            EventLogger jsonUtils
    ) {
        this.mainActivity = mainActivity;
        this.androidInterface = iface;
        this.webBridge = webBridge;
        this.jsonUtils = jsonUtils;
        // The poller is handed to the timer, which is marked running before and after a post
        // delayed by timer.interval.
        timer = new HandlerTimer(new QueuedActionsPoller(this));
        timer.running = true;
        timer.handler.postDelayed(new com.ironsource.adapters.applovin.a_2(timer, 21), timer.interval);
        timer.running = true;
    }

    public ActionHandler createHandler(QueuedAction queuedAction) {
        // The name must match exactly, case included. An unknown name throws
        // UnsupportedOperationException and a null name throws NullPointerException from the
        // string switch; QueuedActionRunnable catches and records both.
        switch (queuedAction.name) {
            case "onCheckout":
                return new SupInterfaceActionHandler(this, 4);
            case "showRewardedVideo":
                return new SupInterfaceActionHandler(this, 1);
            case "getRewardedVideoPlacementInfo":
                return new SupInterfaceActionHandler(this, 2);
            case "areRewardedVideoPlacementsCapped":
                return new SupInterfaceActionHandler(this, 3);
            case "initIronSrc":
                return new InitActionHandler(this, 0);
            case "initIronSrcWithAppKey":
                return new InitActionHandler(this, 1);
            case "initIronSrcWithSupportedTypes":
                return new InitActionHandler(this, 2);
            case "initTapjoy":
                return new InitActionHandler(this, 3);
            // InitActionHandler has no case for id 4, so isRewardedVideoAvailable lands in its
            // default branch.
            case "isRewardedVideoAvailable":
                return new InitActionHandler(this, 4);
            // Id 29 has no case in SupInterfaceActionHandler and reaches its default branch.
            case "shareSimpleMessage":
                return new SupInterfaceActionHandler(this, 29);
            case "showOfferwall":
                return new SupInterfaceActionHandler(this, 18);
            case "isOfferwallAvailable":
                return new SupInterfaceActionHandler(this, 19);
            case "setPersonalizedAdsConsent":
                return new SupInterfaceActionHandler(this, 0);
            case "openExternalURL":
                return new SupInterfaceActionHandler(this, 21);
            case "openAppReview":
                return new SupInterfaceActionHandler(this, 22);
            case "openDidomiPreferences":
                return new SupInterfaceActionHandler(this, 20);
            case "openLiveSupportChat":
                return new SupInterfaceActionHandler(this, 12);
            case "openFAQ":
                return new SupInterfaceActionHandler(this, 11);
            case "showInAppPromo":
                return new SupInterfaceActionHandler(this, 13);
            case "soundRegister":
                return new SupInterfaceActionHandler(this, 5);
            case "soundPause":
                return new SupInterfaceActionHandler(this, 7);
            case "soundPlay":
                return new SupInterfaceActionHandler(this, 6);
            case "soundStop":
                return new SupInterfaceActionHandler(this, 8);
            case "soundVolume":
                return new SupInterfaceActionHandler(this, 9);
            case "soundFade":
                return new SupInterfaceActionHandler(this, 10);
            case "askNotificationPermission":
                return new SupInterfaceActionHandler(this, 14);
            case "onNativePaymentValidated":
                return new SupInterfaceActionHandler(this, 15);
            case "logNewRegistration":
                return new SupInterfaceActionHandler(this, 23);
            case "logEvent":
                return new SupInterfaceActionHandler(this, 24);
            case "logTutorialEvent":
                return new SupInterfaceActionHandler(this, 25);
            case "logShopOpen":
                return new SupInterfaceActionHandler(this, 26);
            case "openSystemPnSettings":
                return new SupInterfaceActionHandler(this, 16);
            case "getPnStatus":
                return new SupInterfaceActionHandler(this, 17);
            case "beforeLoadAnotherGame":
                return new SupInterfaceActionHandler(this, 27);
            case "getNativeOffers":
                return new SupInterfaceActionHandler(this, 28);
            // The message includes both name and jsonData, so the recorded exception shows what
            // the web app sent.
            default:
                throw new UnsupportedOperationException(
                        "Un-supported native queue action called. action: " +
                                queuedAction.name +
                                " data: " +
                                queuedAction.jsonData
                );
        }
    }

    /**
     * Gson fills this from each reply entry; jsonData stays a JSON string and is parsed into an
     * object only when the action runs.
     */
    static final class QueuedAction {
        String name;
        String jsonData;
    }
}
