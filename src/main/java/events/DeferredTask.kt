/*
 * Runs one of several deferred actions chosen by an integer kind, each reading its input from a
 * single untyped target that is cast to the type that kind expects. Some kinds carry their logic
 * here: flushing changed key-value entries to a writer, running an action held weakly, deciding on
 * logout, showing the soft keyboard, and binding click handlers to an activity's clickable views.
 * The remaining kinds forward the target to a static hook or an executor. No state is kept between
 * runs.
 */
package events

import android.app.Activity
import android.view.View
import android.view.inputmethod.InputMethodManager
import app.persistence.NotificationModule
import app.shield.CrashShield
import app.users.PollingPolicy
import callbacks.IndexedCallback
import com.welmevel.sup.android.QueueData
import com.ironsource.adapters.vungle.banner.VungleBannerAdapter
import com.ironsource.adapters.vungle.interstitial.VungleInterstitialAdapter
import com.ironsource.adapters.vungle.rewardedvideo.VungleRewardedVideoAdapter
import com.ironsource.mediationsdk.ads.nativead.LevelPlayNativeAd
import com.vungle.ads.b2_2
import com.vungle.ads.o0_2
import com.vungle.ads.r1_2
import compat.ContextServices
import execution.TaskExecutor
import executors.QueueExecutor
import jobs.WorkHandle
import logging.AppLog
import privacy.SensitiveViews
import session.PendingWrite
import suggest.ActivityViewScanner
import suggest.ViewClickBinder
import suggest.ViewInfo
import viewtools.RootViews
import weak.WeakAction
import work.WorkItem
import java.lang.ref.Reference
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.atomic.AtomicMarkableReference
import java.util.concurrent.atomic.AtomicReference

/**
 * A target of the wrong type for its kind fails with ClassCastException at the cast, and any kind
 * outside 0 to 10 falls through to the native-ad branch.
 */
class DeferredTask(
    val target: Any?,
    val kind: Int,
) : Runnable {
    override fun run() {
        val taskKind = kind
        when (taskKind) {
            0 -> {
                var map: Map<*, *>? = null
                val holder = target as QueueData
                (holder.queuedTask as AtomicReference<Any?>).set(null)
                synchronized(holder) {
                    // Entries are copied only when the mark is set. The copy is made under the
                    // map's own lock and is unmodifiable, and the mark is then cleared while the
                    // same map is kept, so a second run with no new mark writes nothing.
                    if ((holder.markedKeys as AtomicMarkableReference<*>).isMarked) {
                        val keys = (holder.markedKeys as AtomicMarkableReference<*>).reference as KeyValueMap
                        synchronized(keys) {
                            map = Collections.unmodifiableMap(HashMap(keys.entries))
                        }
                        val marked = holder.markedKeys as AtomicMarkableReference<Any?>
                        marked.set(marked.reference as KeyValueMap, false)
                    }
                }
                // The write runs outside both locks and uses only the snapshot.
                if (map != null) {
                    val write = holder.pendingWrite as PendingWrite
                    (write.writer as MetadataWriter).write(write.id as String, map, holder.writeMode)
                }
            }
            1 -> {
                val ref: Reference<*> = target as WeakReference<*>
                // The referent is read twice and can be collected between the reads, so the second
                // read is null-checked again.
                if (ref.get() != null) {
                    (ref.get() as WeakAction?)?.perform()
                }
            }
            2 -> {
                val policy = target as PollingPolicy
                // Logout happens only when neither a re-login request nor a completed re-login is
                // flagged; either flag alone keeps the session.
                if (!policy.reloginRequested.get() && !policy.reloginCompleted.get()) {
                    AppLog.write(null, "UsrMngr", "logging out user, since it doesn't re-login")
                    policy.logout()
                } else {
                    AppLog.write(null, "UsrMngr", "Not logging out. User relogined")
                }
            }
            3 -> {
                val handle = target as WorkHandle?
                handle?.cancel(null)
            }
            4 -> {
                val view = target as View
                ContextServices.getSystemService(view.context, InputMethodManager::class.java).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
            }
            5 -> VungleBannerAdapter.b(target as b2_2)
            6 -> VungleInterstitialAdapter.a(target as o0_2)
            7 -> VungleRewardedVideoAdapter.a(target as r1_2)
            8 -> WorkItem.execute(target as WorkItem)
            9 -> {
                val scanner = target as ActivityViewScanner
                val activityRef: Reference<*> = scanner.activityRef
                // The whole scan is skipped while the crash shield flags this scanner class.
                if (!CrashShield.isCrashing(ActivityViewScanner::class.java)) {
                    try {
                        // The inner catch swallows ordinary exceptions, so only errors and other
                        // non-Exception throwables reach the report below.
                        try {
                            val root = RootViews.find(activityRef.get() as Activity?)
                            val activity = activityRef.get() as Activity?
                            if (root != null && activity != null) {
                                val children = ViewInfo.clickableChildren(root)
                                val size = children.size
                                var index = 0
                                while (index < size) {
                                    val child = children[index] as View
                                    index++
                                    if (SensitiveViews.isSensitive(child)) {
                                        continue
                                    }
                                    val text = ViewInfo.textOf(child)
                                    // Only views with 1 to 300 characters of text are bound, so an
                                    // empty label or a 301-character one is skipped.
                                    if (text.length > 0 && text.length <= 300) {
                                        val localClassName = activity.localClassName
                                        ViewClickBinder.bind(child, root, localClassName)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // scanning failures are ignored
                        }
                    } catch (e: Throwable) {
                        CrashShield.report(ActivityViewScanner::class.java, e)
                    }
                }
            }
            10 -> {
                val module = target as NotificationModule
                val executor = module.dispatcher as TaskExecutor
                // The module is wrapped with index 18 and queued on the module's own dispatcher
                // rather than run here.
                val callback = IndexedCallback(module, 18)
                (executor as QueueExecutor).submit(callback)
            }
            else -> LevelPlayNativeAd.c(target as LevelPlayNativeAd)
        }
    }
}
