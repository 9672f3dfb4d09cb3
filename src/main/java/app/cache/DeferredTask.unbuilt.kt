/*
 * Runs one background job chosen by an integer id given at construction, so a single Runnable type
 * can be handed to an executor for about twenty unrelated jobs. Most branches follow one pattern:
 * check CrashShield for a class or instance, skip the branch when it is shielded, and otherwise
 * run the work and pass any Throwable to CrashShield.recordCrash with that same class or instance.
 * Branches do not call each other; they read and write static state held elsewhere, such as
 * SessionTracker.currentSession, RulesLoader.enabled, IntegrityChecker's flags,
 * FeatureLoader.started and the stored model cache. Id 4, negative ids and ids above 21 reach the
 * else branch.
 */
package app.cache

import android.app.ActivityManager
import android.content.Context
import android.preference.PreferenceManager
import android.webkit.CookieManager
import android.webkit.WebView

import com.applovin.impl.k7_2
import com.appsflyer.internal.AFi1aSDK
import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver
import com.ironsource.me_2

import ads.payload.PlacementState
import ads.payload.RegulationsRequest
import app.shield.CrashShield
import billing.InAppPurchaseHelper
import billing.InAppPurchaseLogger
import billing.PurchaseObserver
import diagnostics.ProcessMonitor
import features.FeatureLoader
import integrity.IntegrityChecker
import models.ModelStore
import rules.RuleRegistry
import rules.RulesLoader
import session.SessionState
import strings.StringUtils
import tracking.SessionTracker

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONException
import org.json.JSONObject

/**
 * The id is fixed for the object's lifetime, so calling run again repeats the same job; jobs that
 * must happen once, such as task 21, keep their own flag.
 */
class DeferredTask(
    val taskId: Int
) : Runnable {

    override fun run() {
        when (taskId) {
            0 -> {
                try {
                    // Only Exception is caught here, so an Error thrown while sending still
                    // propagates out of run.
                    RegulationsRequest().send()
                } catch (e: Exception) {
                    Logger.error("Failed to send regulations request: " + e.message)
                }
            }

            1 -> {
                try {
                    Logger.debug("Enabling WebView debugging")
                    // Catches Throwable rather than Exception, so even an Error from the WebView
                    // call is logged instead of escaping run.
                    WebView.setWebContentsDebuggingEnabled(true)
                } catch (t: Throwable) {
                    Logger.error("Failed to enable WebView debugging: " + t.message)
                }
            }
            2 -> {
                k7_2.c()
            }
            3 -> {
                AFi1aSDK.c()
            }
            5 -> {
                com.facebook.appevents.c_2.a()
            }
            6 -> {
                // When the class is shielded the whole branch is skipped; otherwise a Throwable
                // from either step is recorded against the same class.
                if (!CrashShield.isShielded(com.facebook.appevents.i_2::class.java)) {
                    try {
                        com.facebook.appevents.i_2.c = null
                        if (app.network.ConnectivityState.currentState() != 2) {
                            com.facebook.appevents.i_2.d(com.facebook.appevents.o_2.TIMER)
                        }
                    } catch (e: Throwable) {
                        CrashShield.recordCrash(com.facebook.appevents.i_2::class.java, e)
                    }
                }
            }
            7 -> {
                if (!CrashShield.isShielded(com.facebook.appevents.i_2::class.java)) {
                    try {
                        com.facebook.appevents.j.w(com.facebook.appevents.i_2.a)
                        com.facebook.appevents.i_2.a = com.facebook.appevents.f_2(0)
                    } catch (e: Throwable) {
                        CrashShield.recordCrash(com.facebook.appevents.i_2::class.java, e)
                    }
                }
            }
            8 -> {
                // Keys go into a HashSet so each distinct value of entry.a is passed once: entries
                // with a values x, x and y lead to two calls, for x and y.
                val keys = HashSet<String?>()
                var entries: Set<com.facebook.appevents.b_2>? = null
                if (!CrashShield.isShielded(com.facebook.appevents.i_2::class.java)) {
                    try {
                        entries = com.facebook.appevents.i_2.a.e()
                    } catch (e: Throwable) {
                        CrashShield.recordCrash(com.facebook.appevents.i_2::class.java, e)
                    }
                }
                for (entry in entries!!) {
                    keys.add(entry.a)
                }
                for (key in keys) {
                    com.facebook.internal.z_2.k(key, true)
                }
            }
            9 -> {
                // The flag is read before the shield check, so the finally below can clear it even
                // when a callback throws.
                val running = com.facebook.internal.f0_2.c
                if (!CrashShield.isShielded(com.facebook.internal.f0_2::class.java)) {
                    try {
                        try {
                            // Each callback is cast and called with true; a ClassCastException or
                            // a throw from a callback ends the loop, after which the finally runs
                            // and the catch records the Throwable.
                            for (callback in com.facebook.internal.f0_2.b) {
                                (callback as com.facebook.internal.d0_2).a(true)
                            }
                        } finally {
                            // In the finally block, so the flag is cleared before a Throwable
                            // reaches the outer catch.
                            running.set(false)
                        }
                    } catch (e: Throwable) {
                        CrashShield.recordCrash(com.facebook.internal.f0_2::class.java, e)
                    }
                }
            }
            10 -> {
                me_2.g()
            }
            11 -> {
                com.vungle.ads.o_2.b()
            }
            12 -> {
                if (!CrashShield.isShielded(ProcessMonitor::class.java)) {
                    try {
                        // The Exception catch comes first, so ordinary exceptions are dropped
                        // silently and only Errors and other non-Exception Throwables are
                        // recorded.
                        ProcessMonitor.checkProcessErrors(
                                com.facebook.r_2.a().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                        )
                    } catch (e: Exception) {
                    } catch (e: Throwable) {
                        CrashShield.recordCrash(ProcessMonitor::class.java, e)
                    }
                }
            }
            13 -> {
                if (!CrashShield.isShielded(RulesLoader::class.java)) {
                    try {
                        val identifiers = com.facebook.internal.i_2.b(com.facebook.r_2.a())
                        // Rules are reloaded only when no identifier object is returned or its e
                        // flag is false; in every other case the branch does nothing.
                        if (identifiers == null || identifiers.e.not()) {
                            val loader = RulesLoader.instance
                            if (!CrashShield.isShielded(loader)) {
                                try {
                                    val appSettings = com.facebook.internal.z_2.k(com.facebook.r_2.b(), false)
                                    if (appSettings != null) {
                                        appSettings.j?.let {
                                            try {
                                                // The registry is cleared before the JSON is parsed,
                                                // so a malformed rules string leaves it empty: the
                                                // JSONException is swallowed and no old rules
                                                // survive.
                                                RuleRegistry.getRules().clear()
                                                StringUtils.parseRules(JSONObject(it))
                                            } catch (e: JSONException) {
                                            }
                                        }
                                    }
                                } catch (e: Throwable) {
                                    CrashShield.recordCrash(loader, e)
                                }
                            }
                            // Set whenever this block is reached, even when the loader was
                            // shielded, the settings were null or loading failed.
                            RulesLoader.enabled = true
                        }
                    } catch (e: Throwable) {
                        CrashShield.recordCrash(RulesLoader::class.java, e)
                    }
                }
            }
            14 -> {
                val context = com.facebook.r_2.a()
                // When there are no current purchases, the branch falls back to purchase history.
                var purchases: ArrayList<String>? = InAppPurchaseHelper.getPurchases(context, InAppPurchaseLogger.billingService)
                if (purchases!!.isEmpty()) {
                    val billingService = InAppPurchaseLogger.billingService
                    var history: ArrayList<String>? = null
                    if (!CrashShield.isShielded(InAppPurchaseHelper::class.java)) {
                        try {
                            val emptyList = ArrayList<String>()
                            // History is fetched only when a billing service exists and both
                            // reflective lookups return non-null; otherwise an empty list is
                            // logged. If the helper is shielded or throws, history stays null and
                            // null is passed on.
                            if (billingService != null) {
                                val helper = InAppPurchaseHelper.instance
                                val serviceClass = helper.loadClass(context, "com.android.vending.billing.IInAppBillingService")
                                if (serviceClass != null && helper.getMethod(serviceClass, "getPurchaseHistory") != null) {
                                    history = helper.filterPurchases(helper.getPurchaseHistory(context, billingService))
                                } else {
                                    history = emptyList
                                }
                            } else {
                                history = emptyList
                            }
                        } catch (e: Throwable) {
                            CrashShield.recordCrash(InAppPurchaseHelper::class.java, e)
                        }
                    }
                    purchases = history
                }
                InAppPurchaseLogger.logPurchases(context, purchases, false)
            }
            15 -> {
                val context = com.facebook.r_2.a()
                // Current purchases are logged first with false, then subscriptions of type "subs"
                // with true, in that order.
                InAppPurchaseLogger.logPurchases(context, InAppPurchaseHelper.getPurchases(context, InAppPurchaseLogger.billingService), false)
                val billingService = InAppPurchaseLogger.billingService
                var subscriptions: ArrayList<String>? = null
                if (!CrashShield.isShielded(InAppPurchaseHelper::class.java)) {
                    try {
                        val helper = InAppPurchaseHelper.instance
                        subscriptions = helper.filterPurchases(helper.getPurchasesOfType(context, billingService, "subs"))
                    } catch (e: Throwable) {
                        CrashShield.recordCrash(InAppPurchaseHelper::class.java, e)
                    }
                }
                InAppPurchaseLogger.logPurchases(context, subscriptions, true)
            }
            16 -> {
                PurchaseObserver.startTracking()
            }
            17 -> {
                // A session is restored only when none is held in memory, so a live session is
                // never replaced from storage.
                if (SessionTracker.currentSession == null) {
                    val preferences = PreferenceManager.getDefaultSharedPreferences(com.facebook.r_2.a())
                    val startTime: Long = preferences.getLong("com.facebook.appevents.SessionInfo.sessionStartTime", 0L)
                    val endTime: Long = preferences.getLong("com.facebook.appevents.SessionInfo.sessionEndTime", 0L)
                    val sessionId: String? = preferences.getString("com.facebook.appevents.SessionInfo.sessionId", null)
                    // All three stored values are required: for example, start 1000 with end 0
                    // gives a null session, which is then stored as current. A stored id that is
                    // not UUID text makes UUID.fromString throw IllegalArgumentException, which
                    // nothing here catches.
                    val session: SessionState? = if (startTime != 0L && endTime != 0L && sessionId != null) {
                        val restored = SessionState(startTime, endTime)
                        restored.interruptionCount = preferences.getInt("com.facebook.appevents.SessionInfo.interruptionCount", 0)
                        val sourcePreferences = PreferenceManager.getDefaultSharedPreferences(com.facebook.r_2.a())
                        // The source application is restored only when the calling-package key
                        // exists; a missing applink flag reads as false.
                        val placementState: PlacementState? = if (sourcePreferences.contains("com.facebook.appevents.SourceApplicationInfo.callingApplicationPackage")) {
                            PlacementState(
                                sourcePreferences.getString("com.facebook.appevents.SourceApplicationInfo.callingApplicationPackage", null),
                                sourcePreferences.getBoolean("com.facebook.appevents.SourceApplicationInfo.openedByApplink", false)
                            )
                        } else {
                            null
                        }
                        restored.sourceApplication = placementState
                        // Marks when the session was restored from storage, not when it started.
                        restored.restoredAt = System.currentTimeMillis()
                        restored.sessionId = UUID.fromString(sessionId)
                        restored
                    } else {
                        null
                    }
                    SessionTracker.currentSession = session
                }
            }
            18 -> {
                val modelStore = ModelStore.instance
                if (!CrashShield.isShielded(ModelStore::class.java)) {
                    try {
                        val context: Context = com.facebook.r_2.a()
                        val sharedPreferences = context.getSharedPreferences("com.facebook.internal.MODEL_STORE", 0)
                        val storedModels = sharedPreferences.getString("models", null)
                        // A missing or empty stored string gives an empty object. A malformed one
                        // throws JSONException, which the Exception catch below swallows, so no
                        // models are loaded.
                        var models: JSONObject = if (storedModels == null || storedModels.length == 0) JSONObject() else JSONObject(storedModels)
                        val requestTime = sharedPreferences.getLong("model_request_timestamp", 0L)
                        var isFresh = false
                        // Cached models are considered only when the check on q_2.ModelRequest
                        // passes, some are stored, the store instance is not shielded and a
                        // request time was saved; otherwise isFresh stays false and a fetch
                        // follows.
                        if (com.facebook.internal.s_2.b(com.facebook.internal.q_2.ModelRequest) && models.length() != 0 && !CrashShield.isShielded(modelStore) && requestTime != 0L) {
                            try {
                                // Stored models are reused for up to three days.
                                isFresh = if (System.currentTimeMillis() - requestTime < 259200000L) {
                                    true
                                } else {
                                    false
                                }
                            } catch (e: Throwable) {
                                CrashShield.recordCrash(modelStore, e)
                            }
                        }
                        if (!isFresh) {
                            // A null fetch result ends run at once: nothing is loaded, not even
                            // the stale cached models, and the stored timestamp is left unchanged.
                            val fetched: JSONObject = modelStore.fetchModels() ?: return
                            // The models and the timestamp are written in one edit, so the next
                            // freshness check counts from this fetch; apply writes in the
                            // background.
                            sharedPreferences.edit().putString("models", fetched.toString())
                                    .putLong("model_request_timestamp", System.currentTimeMillis()).apply()
                            models = fetched
                        }
                        // Models are loaded before they are applied.
                        modelStore.loadModels(models)
                        modelStore.applyModels()
                    } catch (e: Exception) {
                    } catch (e: Throwable) {
                        CrashShield.recordCrash(ModelStore::class.java, e)
                    }
                }
            }
            19 -> {
                // This job is guarded by ModelStore's shield, and its failures are recorded
                // against ModelStore.
                if (!CrashShield.isShielded(ModelStore::class.java)) {
                    try {
                        FeatureLoader.enable()
                    } catch (e: Throwable) {
                        CrashShield.recordCrash(ModelStore::class.java, e)
                    }
                }
            }
            20 -> {
                if (!CrashShield.isShielded(ModelStore::class.java)) {
                    try {
                        // Two shields apply: ModelStore's outer one and IntegrityChecker's inner
                        // one; an inner failure is recorded against IntegrityChecker only.
                        if (!CrashShield.isShielded(IntegrityChecker::class.java)) {
                            try {
                                IntegrityChecker.enabled = true
                                // The sample flag defaults to false when no value is found.
                                IntegrityChecker.isSampleEnabled = com.facebook.internal.u_2.b("FBSDKFeatureIntegritySample", com.facebook.r_2.b(), false)
                            } catch (e: Throwable) {
                                CrashShield.recordCrash(IntegrityChecker::class.java, e)
                            }
                        }
                    } catch (e: Throwable) {
                        CrashShield.recordCrash(ModelStore::class.java, e)
                    }
                }
            }
            21 -> {
                if (!CrashShield.isShielded(FeatureLoader::class.java)) {
                    try {
                        val started: AtomicBoolean = FeatureLoader.started
                        // Once started is true, later runs of this task skip start(); the flag is
                        // set before start is called, so a throwing start is not retried.
                        if (!started.get()) {
                            started.set(true)
                            FeatureLoader.instance.start()
                        }
                    } catch (e: Throwable) {
                        CrashShield.recordCrash(FeatureLoader::class.java, e)
                    }
                }
            }
            else -> {
                // Other task ids only touch the receiver class.
                AlarmManagerSchedulerBroadcastReceiver.a
            }
        }
    }
}
