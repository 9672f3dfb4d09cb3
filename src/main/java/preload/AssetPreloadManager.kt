/*
 * Manages preloaded in-app asset files in two paths. preloadAssets launches a download task on the
 * file cache's scope and routes its start, success and failure signals through callback objects.
 * cleanupUnusedAssets runs at most once per interval: it collects stored keys that the current URL
 * list no longer needs and launches a job that removes them. Both paths record the returned job
 * handle in a list on the strategy they run on. Status changes for each asset go through the
 * shared companion map and listener set.
 */
package preload

import android.support.v4.media.session.a_2
import androidx.lifecycle.l0_2
import app.persistence.PersistedStateHolder
import app.persistence.PreferenceStore
import app.storage.FileCache
import assetstore.FileStore
import assetstore.InAppAssetsStore
import com.ironsource.sdk.controller.a0_2
import jobs.JobLauncher
import scheduling.IoDispatcherHolder
import tasks.PreloadUrlsTask
import time.TimeSpan
import time.TimeSpanUnit
import java.util.LinkedHashSet
import java.util.HashMap

class AssetPreloadManager(
    val cleanupStrategy: PersistedStateHolder,
    val preloaderStrategy: FileCache,
    val inAppAssetsStore: InAppAssetsStore,
    val fileStore: FileStore,
    val legacyInAppsStore: PreferenceStore,
) {
    companion object {
        /**
         * Cleanup throttle built from 14 units of DAYS; cleanupUnusedAssets returns early while
         * less than this has passed since its stored timestamp.
         */
        val cleanupIntervalMillis = TimeSpan.toMillis(
            a_2.H(14, TimeSpanUnit.DAYS)
        )
        val listeners = LinkedHashSet<Any?>()
        val statusMap = HashMap<Any?, PreloadStatus>()
        val lock = Any()

        fun notifyStatus(event: kotlin.Pair<Any?, Any?>, status: PreloadStatus) {
            val currentListeners = listeners
            // Nothing is recorded when no listener is registered, so statusMap only changes while
            // the set is non-empty.
            if (currentListeners.isEmpty()) {
                return
            }
            synchronized(lock) {
                statusMap[event.first] = status
                // Any registered entry is rejected: null with NullPointerException, otherwise ClassCastException.
                for (listener in currentListeners) {
                    if (listener == null) {
                        throw NullPointerException()
                    }
                    throw ClassCastException()
                }
                return
            }
        }
    }

    fun cleanupUnusedAssets(urls: ArrayList<String>) {
        val inAppAssetsPrefs = inAppAssetsStore.stateHolder
        val filePrefs = fileStore.stateHolder
        val now = System.currentTimeMillis()
        val prefs = legacyInAppsStore.first as PersistedStateHolder
        // For example, a cleanup recorded three days ago makes this call return without scanning
        // or updating the timestamp.
        if (now - prefs.getPrefLong("last_assets_cleanup") < cleanupIntervalMillis) {
            return
        }
        val prefFileKeys = filePrefs.getPrefs()?.all?.keys ?: emptySet()
        val prefInAppAssetKeys = inAppAssetsPrefs.getPrefs()?.all?.keys ?: emptySet()
        val unionKeys = (prefFileKeys + prefInAppAssetKeys).toList()
        val assetKeys = urls.associateWith { it }
        val opKeys = ArrayList<String>()
        // A key is chosen only when it is absent from urls and the larger of its two stored values
        // is below now. With urls [a], keys a and b, and b stored as 1000 at now 5000, only b is
        // removed.
        for (key in unionKeys) {
            val isNotNeeded = !assetKeys.containsKey(key)
            val lastUsed = Math.max(filePrefs.getPrefLong(key), inAppAssetsPrefs.getPrefLong(key))
            val isExpired = now > lastUsed
            if (isNotNeeded && isExpired) {
                opKeys.add(key)
            }
        }
        val cleanupCallback = InAppPreloadCallback(this, 0)
        val dispatchers = JobLauncher.newScope(IoDispatcherHolder.dispatcher)
        val cleanupTask = l0_2(
            opKeys,
            cleanupStrategy,
            cleanupCallback,
            null,
            8,
        )
        val handle = JobLauncher.launch(
            dispatchers,
            null,
            null,
            cleanupTask,
            3,
        )
        (cleanupStrategy.secondary as ArrayList<Any>).add(handle)
        // The timestamp is written after the job is launched, so a launch that throws leaves the
        // previous cleanup time in place.
        prefs.putPrefLong(now, "last_assets_cleanup")
    }

    fun preloadAssets(
        urlMeta: ArrayList<Any?>,
        completionCallback: Function1<Any?, Unit>,
        successBlock: Function1<Any?, Unit>,
        failureBlock: Function1<Any?, Unit>,
    ) {
        val successHandler = PreloadResultCallback(this, successBlock, 0)
        val failureHandler = PreloadResultCallback(this, failureBlock, 1)
        val startedHandler = InAppPreloadCallback(this, 1)
        val strategy = preloaderStrategy
        val scope = a0_2(strategy, 9)
        val dispatchers = JobLauncher.launch(
            strategy.scope,
            strategy.watcher,
            null,
            PreloadUrlsTask(
                urlMeta,
                strategy,
                completionCallback,
                startedHandler,
                scope,
                successHandler,
                failureHandler,
                null,
            ),
            2,
        )
        strategy.pending.add(dispatchers)
    }
}
