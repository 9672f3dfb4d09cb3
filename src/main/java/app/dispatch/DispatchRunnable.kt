/*
 * Packs many unrelated deferred jobs into one Runnable: the integer kind picks a branch in run,
 * and payload and extra carry that branch's two arguments, cast to the types it expects. Callers
 * build an instance and hand it to whatever thread, handler or executor should run it; nothing
 * happens until run is called, and each call to run repeats the branch. Branches cover main-thread
 * task posting, stage callbacks, placement requests, access token refresh results, app event
 * queuing and flushing, SDK kit detection, completing task sources, and forwarding into static
 * methods of ad SDKs. No state is kept besides the three constructor values.
 */
package app.dispatch

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Pair
import android.view.MotionEvent
import android.webkit.WebView
import android.widget.ImageView

import stage.StageSource
import callbacks.StageCallback

import app.cache.PlacementListener

import ads.payload.ConnectionManager
import ads.payload.ConnectorHost
import ads.payload.SessionRequest

import app.persistence.TaskHandler
import app.shield.CrashShield
import logging.AppLogger
import holder.SingletonHolder
import messages.MessageHandler
import web.WebViewBridge
import settings.EventSettings

import threading.InitTask

import com.applovin.adview.AppLovinFullscreenActivity
import com.applovin.impl.m2_2
import com.applovin.impl.sdk.nativeAd.AppLovinNativeAdImpl
import com.applovin.impl.sdk.utils.ImageViewUtils
import com.applovin.mediation.adapters.AppLovinAdapterAdViewListener
import com.applovin.sdk.AppLovinAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.facebook.AccessToken
import com.facebook.a0_2
import com.facebook.appevents.i_2
import com.facebook.appevents.j
import com.facebook.appevents.k
import com.facebook.appevents.o_2
import com.facebook.b0_2
import com.facebook.login.u_2
import com.facebook.v_2
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.n_2
import com.ironsource.adapters.pangle.PangleAdapter
import com.ironsource.environment.thread.IronSourceThreadManager
import com.tapjoy.TJPlacement

import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * kind is fixed at construction, so one instance always runs the same branch; a payload or extra
 * of the wrong type fails with ClassCastException only when run is called, not when the instance
 * is built.
 */
class DispatchRunnable(
    @JvmField val kind: Int,
    @JvmField val payload: Any?,
    @JvmField val extra: Any?,
) : Runnable {

    /**
     * flags is ignored; the message becomes extra and is read by the kind 5 branch.
     */
    constructor(connectionManager: ConnectionManager, message: String?, flags: Int) : this(5, connectionManager, message)

    /**
     * The latch goes into payload and the task into extra, matching how the kind 27 branch reads
     * them back.
     */
    constructor(task: Runnable, latch: CountDownLatch) : this(27, latch, task)

    override fun run() {
        // Any kind not matched below, including negative ones, falls through to the last branch
        // and casts payload to that branch's type.
        when (kind) {
            0 -> {
                val motionEvent1 = extra as Runnable
                try {
                    // Run the task directly on the main thread, otherwise post it there.
                    val HSMarkrtInfoFetchTask = InitTask(motionEvent1)
                    // When this runs on the main thread, exceptions from the task are caught and
                    // logged below; once posted, they are raised later on the main thread and this
                    // catch never sees them.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        HSMarkrtInfoFetchTask.run()
                    } else {
                        Handler(Looper.getMainLooper()).post(HSMarkrtInfoFetchTask)
                    }
                } catch (e: Exception) {
                    AppLogger.error("HSUIThreader", "Error executing task in UI threader", e)
                    AtomicBoolean(false)
                }
            }
            1 -> {
                // Every callback receives the source's state, read again for each callback, in
                // list order.
                val callbacks = payload as List<StageCallback>
                val StartStageCallback = extra as StageSource
                val iterator: Iterator<StageCallback> = callbacks.iterator()
                while (iterator.hasNext()) {
                    val nextId = iterator.next()
                    nextId.onStage(StartStageCallback.state)
                }
            }
            2 -> {
                val listener = payload as PlacementListener
                val TapjoyUtil = extra as TJPlacement
                val request = SessionRequest(1)
                // The parameters map must be a HashMap at runtime, or the cast throws before any
                // request is made.
                request.requestPlacement(
                    listener.url,
                    listener.placementName,
                    listener.isLimited,
                    listener.parameters.map as HashMap<*, *>,
                    TaskHandler(listener, TapjoyUtil)
                )
                // The pending flag is cleared as soon as requestPlacement returns, not when any
                // response arrives; if requestPlacement throws, the flag stays set.
                listener.isRequestPending = false
            }
            3 -> {
                val listener: PlacementListener = payload as PlacementListener
                val intent = extra as Intent
                listener.context.startActivity(intent)
            }
            4 -> {
                MessageHandler.handleMessage(payload as MessageHandler, extra as String)
            }
            5 -> {
                val connectionManager = payload as ConnectionManager
                val addViewportStyle = extra as String?
                val offerwallManager = connectionManager.listener
                // With a listener present, onConnectSuccess is called whether or not the message
                // is empty; with a null listener nothing happens.
                if (offerwallManager != null && addViewportStyle != null && !addViewportStyle.isEmpty()) {
                    offerwallManager.onConnectSuccess()
                } else if (offerwallManager != null) {
                    offerwallManager.onConnectSuccess()
                }
            }
            6 -> {
                WebViewBridge.WebTask.runOn(payload as WebView, extra as WebViewBridge.WebTask)
            }
            7 -> {
                // Kinds 7 to 14 only cast their two values and pass them to a static method of the
                // ad SDK, so the work lives in the callee.
                AppLovinFullscreenActivity.c(payload as AppLovinFullscreenActivity, extra as Long)
            }
            8 -> {
                AppLovinFullscreenActivity.d(payload as AppLovinFullscreenActivity, extra as m2_2)
            }
            9 -> {
                com.applovin.impl.adview.a_2.a(payload as com.applovin.impl.adview.a_2, extra as MotionEvent?)
            }
            10 -> {
                com.applovin.impl.adview.a_2.t(payload as com.applovin.impl.adview.a_2, extra as WebView)
            }
            11 -> {
                com.applovin.impl.adview.a_2.p(payload as com.applovin.impl.adview.a_2, extra as AppLovinAd)
            }
            12 -> {
                com.applovin.impl.sdk.nativeAd.b_2.e(
                    payload as com.applovin.impl.sdk.nativeAd.b_2,
                    extra as AppLovinNativeAdImpl
                )
            }
            13 -> {
                // extra may be null here, since the cast is to Bitmap?.
                ImageViewUtils.b(payload as ImageView, extra as Bitmap?)
            }
            14 -> {
                AppLovinAdapterAdViewListener.a(payload as AppLovinAdapterAdViewListener, extra as AppLovinAd)
            }
            15 -> {
                // Each entry must be an android.util.Pair of a v_2 and a b0_2; all callbacks are
                // invoked before any refresh request is processed.
                val arrayList = payload as ArrayList<*>
                val requests = extra as a0_2
                val it1 = arrayList.iterator()
                while (it1.hasNext()) {
                    val pair = it1.next() as Pair<*, *>
                    val callback = pair.first as v_2
                    callback.a(pair.second as b0_2)
                }
                // Apply the result of each finished token refresh to the current access token.
                val it2 = requests.d.iterator()
                while (it2.hasNext()) {
                    val refreshRequest = it2.next() as com.facebook.c_2
                    val refreshResult = refreshRequest.a
                    val accessToken = refreshRequest.b
                    val atomicBoolean = refreshRequest.c
                    val hashSet = refreshRequest.d
                    val hashSet2 = refreshRequest.e
                    val hashSet3 = refreshRequest.f
                    val manager = refreshRequest.g
                    val atomicBoolean2 = manager.d
                    // refreshResult.c is used as an absolute time in seconds and refreshResult.d
                    // as seconds from now, as the expiry arithmetic below shows.
                    val string = refreshResult.a as String?
                    val i = refreshResult.c
                    val l = refreshResult.e as Long?
                    val graphDomain = refreshResult.b as String?
                    try {
                        val instance: SingletonHolder = com.facebook.f_2.f
                        if (instance.getInstance().c != null) {
                            val currentToken = instance.getInstance().c
                            // The update applies only while the current token has the same user id
                            // as the one refreshed. It also needs the flag set, a new token
                            // string, or a nonzero absolute expiry.
                            if (currentToken?.i == accessToken.i && (atomicBoolean.get() || string != null || i != 0)) {
                                var expires = accessToken.a
                                // c wins over d when both are nonzero. Example: c = 0 and d = 3600
                                // give an expiry 3,600,000 ms after the current time; both zero
                                // keep the refreshed token's own expiry.
                                if (refreshResult.c != 0) {
                                    expires = Date(refreshResult.c * 1000L)
                                } else if (refreshResult.d != 0) {
                                    val time = Date().time
                                    expires = Date(refreshResult.d * 1000L + time)
                                }
                                // Fields the result does not supply are copied from the refreshed
                                // token; the three permission-style sets are replaced by the
                                // collected sets only when the flag is set, l is in seconds and
                                // multiplied by 1000, and the ninth argument is always the current
                                // time.
                                val token = AccessToken(
                                    string ?: accessToken.e,
                                    accessToken.h,
                                    accessToken.i,
                                    if (!atomicBoolean.get()) accessToken.b else hashSet,
                                    if (!atomicBoolean.get()) accessToken.c else hashSet2,
                                    if (!atomicBoolean.get()) accessToken.d else hashSet3,
                                    accessToken.f,
                                    expires,
                                    Date(),
                                    if (l != null) Date(l * 1000L) else accessToken.j,
                                    graphDomain ?: accessToken.k
                                )
                                instance.getInstance().c(token, true)
                            }
                        }
                    } finally {
                        // The manager's flag is cleared for each request even when the user id
                        // check fails or building the new token throws.
                        atomicBoolean2.set(false)
                    }
                }
            }
            16 -> {
                val accessTokenAppId = payload as com.facebook.appevents.b_2
                val appEvent = extra as com.facebook.appevents.e_2
                // While CrashShield reports i_2 as crashing, the event is dropped without being
                // queued; any Throwable inside is handed to CrashShield rather than rethrown.
                if (!CrashShield.isCrashing(i_2::class.java)) {
                    try {
                        val appEventCollection = i_2.a
                        synchronized(appEventCollection) {
                            // Adding happens under the collection's lock; if no state exists for
                            // this app id, the event is dropped silently.
                            val eventsState = appEventCollection.d(accessTokenAppId)
                            eventsState?.a(appEvent)
                        }
                        // Flush once the threshold is passed, otherwise schedule a delayed flush.
                        if (EventSettings.flushMode() != 2 && i_2.a.c() > 100) {
                            i_2.d(o_2.EVENT_THRESHOLD)
                        } else if (i_2.c == null) {
                            // A timer is scheduled only while i_2.c is null, so further events
                            // arriving before it is cleared add no extra timers here.
                            i_2.c = i_2.b.schedule(i_2.d, 15L, TimeUnit.SECONDS)
                        }
                    } catch (e: Throwable) {
                        CrashShield.handleThrowable(i_2::class.java, e)
                    }
                }
            }
            17 -> {
                val accessTokenAppId = payload as com.facebook.appevents.b_2
                val appEvents = extra as com.facebook.appevents.v_2
                if (!CrashShield.isCrashing(i_2::class.java)) {
                    try {
                        // Guarded by CrashShield exactly as kind 16, with the work done entirely
                        // inside j.v.
                        j.v(accessTokenAppId, appEvents)
                    } catch (e: Throwable) {
                        CrashShield.handleThrowable(i_2::class.java, e)
                    }
                }
            }
            18 -> {
                val context = payload as Context
                val logger = extra as k
                val bundle = Bundle()
                // The two arrays are matched by index: the class at index i sets the key at index
                // i and bit i of the mask, so adding a class needs a key in the same position and
                // a higher loop bound.
                val clsArr =
                    arrayOf(
                        "com.facebook.core.Core",
                        "com.facebook.login.Login",
                        "com.facebook.share.Share",
                        "com.facebook.places.Places",
                        "com.facebook.messenger.Messenger",
                        "com.facebook.applinks.AppLinks",
                        "com.facebook.marketing.Marketing",
                        "com.facebook.gamingservices.GamingServices",
                        "com.facebook.all.All",
                        "com.android.billingclient.api.BillingClient",
                        "com.android.vending.billing.IInAppBillingService"
                    )
                val strArr =
                    arrayOf(
                        "core_lib_included",
                        "login_lib_included",
                        "share_lib_included",
                        "places_lib_included",
                        "messenger_lib_included",
                        "applinks_lib_included",
                        "marketing_lib_included",
                        "gamingservices_lib_included",
                        "all_lib_included",
                        "billing_client_lib_included",
                        "billing_service_lib_included"
                    )
                // Build a bitmask of the SDK kits present on the classpath.
                var i = 0
                var i2 = 0
                while (i < 11) {
                    try {
                        // A class that fails to load is skipped silently, leaving its bit clear
                        // and its key absent from the bundle.
                        Class.forName(clsArr[i])
                        bundle.putInt(strArr[i], 1)
                        // Example: if only the first and third classes load, i2 = 1 | 4 = 5 and
                        // the bundle holds core_lib_included and share_lib_included set to 1.
                        i2 = i2 or (1 shl i)
                    } catch (e: ClassNotFoundException) {
                    }
                    i++
                }
                val sharedPreferences: SharedPreferences = context.getSharedPreferences(
                    "com.facebook.sdk.appEventPreferences",
                    Context.MODE_PRIVATE
                )
                // The event is logged only when the mask differs from the stored one, so with the
                // default of 0, finding no kits never logs. apply updates the in-memory value at
                // once and writes to disk in the background.
                if (sharedPreferences.getInt("kitsBitmask", 0) != i2) {
                    sharedPreferences.edit().putInt("kitsBitmask", i2).apply()
                    logger.g(bundle, "fb_sdk_initialize")
                }
            }
            19 -> {
                val loginLogger = payload as u_2
                val bundle = extra as Bundle
                if (!CrashShield.isCrashing(u_2::class.java)) {
                    try {
                        // Guarded like kind 16, but with u_2 as the class CrashShield checks and
                        // reports against.
                        loginLogger.b.n(bundle, "fb_mobile_login_heartbeat")
                    } catch (e: Throwable) {
                        CrashShield.handleThrowable(u_2::class.java, e)
                    }
                }
            }
            20 -> {
                val host = payload as ConnectorHost
                val intent = extra as Intent
                host.handleIntent(intent)
            }
            21 -> {
                val messaging = payload as FirebaseMessaging
                val tempFile = extra as TaskCompletionSource<Any>
                try {
                    // Only Exception is caught, so an Error from a() escapes run and leaves the
                    // TaskCompletionSource unresolved.
                    tempFile.setResult(messaging.a())
                } catch (e2: Exception) {
                    tempFile.setException(e2)
                }
            }
            22 -> {
                val source = payload as n_2
                val uri = extra as TaskCompletionSource<Any>
                try {
                    // Same pattern as kind 21, completing the source with the result of c() or its
                    // Exception.
                    uri.setResult(source.c())
                } catch (e2: Exception) {
                    uri.setException(e2)
                }
            }
            23 -> {
                // Kinds 23 to 26 forward to PangleAdapter static methods; note that kind 26 passes
                // the banner first and the adapter second.
                PangleAdapter.f(
                    payload as PAGRewardedAd,
                    extra as Activity
                )
            }
            24 -> {
                PangleAdapter.j(
                    payload as PAGInterstitialAd,
                    extra as Activity
                )
            }
            25 -> {
                PangleAdapter.g(payload as PangleAdapter, extra as String)
            }
            26 -> {
                PangleAdapter.l(
                    payload as PAGBannerAd,
                    extra as PangleAdapter
                )
            }
            27 -> {
                // The values go out in reverse of their storage order, task first and latch
                // second, as laid down by the two-argument constructor.
                IronSourceThreadManager.b(extra as Runnable, payload as CountDownLatch)
            }
            28 -> {
                com.ironsource.sdk.controller.v_2.b(
                    payload as com.ironsource.sdk.controller.v_2,
                    extra as String
                )
            }
            else -> {
                // payload must be an r_2 and extra a String here, or the cast fails for whatever
                // kind reached this branch.
                com.ironsource.sdk.controller.v_2.r_2.a(
                    payload as com.ironsource.sdk.controller.v_2.r_2,
                    extra as String
                )
            }
        }
    }
}
