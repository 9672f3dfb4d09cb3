/*
 * Bundles several unrelated jobs in one class, chosen by the kind field and fed by the two untyped
 * slots primary and secondary, which each constructor fills with the collaborators its kind needs.
 * Every method casts those slots to the types it expects, so a method is only usable on an
 * instance built by the matching constructor: a cross-process file lock, named SharedPreferences
 * behind a weak context, installation-entry JSON persistence, memoized computations and asset
 * reads, pager inset merging, action-mode delegation, poller control, and two task continuations.
 * No method switches on kind except provide and get; the rest rely purely on the slot casts
 * succeeding.
 */
package app.persistence

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteException
import android.graphics.Rect
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.cardview.widget.CardView
import androidx.viewpager.widget.ViewPager
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkDatabase_Impl

import actionmode.ActionMode
import actionmode.ActionModeCallback

import app.cache.AppDataManager
import app.cache.EventLogger

import ads.payload.TaggedHolder

import appcore.InstallationIdStore

import authflow.RecaptchaException2

import channel.ChannelSource
import channel.ChannelSourceConfig
import channel.DefaultChannelFactory

import com.facebook.internal.e0_2
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.internal.firebase_auth_api.zzac
import com.google.android.gms.internal.firebase_auth_api.zzahs
import com.google.android.gms.internal.firebase_auth_api.zzt
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.android.recaptcha.Recaptcha
import com.google.android.recaptcha.RecaptchaException
import com.google.android.recaptcha.RecaptchaTasksClient

import component.ConfigProvider
import component.ContextComponent
import component.ProviderHolder
import component.ProviderPair

import concurrency.ExecutorOwner

import config.PollingPolicy
import config.SettingsParser

import dbutil.WorkQueryUtils

import enumutil.OrdinalUtils

import id.ContextRef

import inject.InstanceProvider

import insets.InsetsListener
import insets.ViewCompat
import insets.ViewGroupCompat
import insets.ViewPropertyAnimatorCompat
import insets.WindowInsetsCompat

import installation.InstallationEntry

import ioutil.IoUtils

import jobs.ContextScheduler

import logging.SdkLog

import notification.ActionBarAnimationListener
import notification.ActionBarOwner
import notification.Analytics

import observers.TableObserver

import outcome.Outcome

import poller.PollerTask

import provider.CachedProvider

import query.RoomStatement

import runtime.AppInstance

import app.scheduler.LifecycleTracker

import app.device.ContextHolder
import app.device.Dispatchers

import scheduling.SchedulingConfig

import serial.Serializer

import settings.SettingsRequest

import settingscache.CachedSettingsIo

import source.ValueSource

import store.DatabaseHelper

import strings.StringHelper

import supply.Supplier
import supply.ValueFactory

import textutil.TextHelper

import typekey.CacheKey
import typekey.TypeToken

import wiring.ComponentRef

import worker.DeferredCall

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.lang.ref.WeakReference
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlin.text.r_2

import org.json.JSONException
import org.json.JSONObject

import serialcache.KeyCache
import serialcache.KeyWrapper
import serialcache.ResultHandler

import typeutil.TypeUtils

/**
 * Persists, holds and exposes references to runtime state within the application.
 */
class PersistedStateHolder : ValueSource,
    Continuation<Any?, Any?>, ActionModeCallback, Supplier, InsetsListener,
    ResultHandler, SuccessContinuation<Any?, Any?> {

    // Selects which of the behaviours bundled in this class an instance performs.
    @JvmField
    var kind: Int = 0

    /**
     * First per-kind slot; its runtime type depends on the constructor, for example a FileChannel
     * for the lock, the preferences name, the lazily built installation File, a compute function,
     * a Rect, a PollerTask or a tenant string.
     */
    @JvmField
    var primary: Any? = null

    /**
     * Second per-kind slot, for example the FileLock, a WeakReference to a Context, an
     * InstallationIdStore, a cache map, a ViewPager, a PollingPolicy, an AppDataManager, an
     * ActionBarOwner or a LifecycleTracker.
     */
    @JvmField
    var secondary: Any? = null

    companion object {
        /**
         * Acquires the cross-process lock file, or returns null when it cannot be created or locked.
         */
        @JvmStatic
        fun acquireLock(context: Context): PersistedStateHolder? {
            // Declared outside the try so the cleanup after the catch blocks can undo whatever was
            // opened before the failure.
            var channel: FileChannel? = null
            var lock: FileLock? = null
            var error: Throwable? = null
            try {
                // Every process of the app resolves the same path under the files directory, so
                // they all contend for one lock.
                val file = File(context.filesDir, "generatefid.lock")
                channel = RandomAccessFile(file, "rw").channel
                // FileChannel.lock blocks until an exclusive lock is granted; it throws
                // OverlappingFileLockException when this JVM already holds an overlapping lock on
                // the file.
                lock = channel.lock()
                // Kind 8 keeps the channel in primary and the lock in secondary, the layout
                // releaseLock expects; the caller owns the lock until it calls releaseLock.
                return PersistedStateHolder(8, channel, lock)
            } catch (e: IOException) {
                error = e
            } catch (e: Error) {
                // Errors are caught as well, so any failure in this sequence ends in the same
                // cleanup and a null result.
                error = e
            } catch (e: OverlappingFileLockException) {
                error = e
            }
            // Reached only when the return inside the try was not taken.
            Log.e("CrossProcessLock", "encountered error while creating and acquiring the lock, ignoring", error)
            // Cleanup runs in reverse order of acquisition and ignores its own IOExceptions, so
            // the method still returns null.
            if (lock != null) {
                try {
                    lock.release()
                } catch (e: IOException) {
                }
            }
            if (channel != null) {
                try {
                    channel.close()
                } catch (e: IOException) {
                }
            }
            return null
        }
    }

    /**
     * Returns the ids of the work specs that depend on the given prerequisite.
     *
     * @param id The prerequisite work spec id
     * @return All dependent work spec ids.  This should not be null (empty is fine).
     * */
    fun getDependentWorkIds(id: String): ArrayList<String> {
        // One bind parameter; index 1 below fills the prerequisite id.
        val count = RoomStatement.acquire(1, "SELECT work_spec_id FROM dependency WHERE prerequisite_id=?")
        count.bindString(1, id)
        // Requires an instance built with the WorkDatabase_Impl constructor, which stores the
        // database in primary.
        val database: WorkDatabase = primary as WorkDatabase_Impl
        database.b()
        val e = WorkQueryUtils.query(database, count)
        try {
            // Capacity is the row count, so the list never grows while filling; no matching rows
            // gives an empty list.
            val result = ArrayList<String>(e.getCount())
            while (e.moveToNext()) {
                // Column 0 is work_spec_id, the only selected column.
                result.add(e.getString(0))
            }
            return result
        } finally {
            e.close()
            count.release()
        }
    }

//
// KV storage
    constructor(shared: Context, name: String?) {
        // Kind 4; the context is held weakly so this holder does not keep it from being garbage
        // collected.
        kind = 4
        primary = name
        secondary =
            WeakReference<Context?>(shared)
    }

    /**
     * Returns the named preferences, or null once the context is no longer available.
     */
    fun getPrefs(): SharedPreferences? {
        // Once the referenced context has been collected, get returns null and every preference
        // method below becomes a no-op or returns its default.
        val context = (secondary as WeakReference<*>?)!!.get() as Context?
        return context?.getSharedPreferences(
            primary as String?, Context.MODE_PRIVATE
        )
    }

    /**
     * Stores the string value for preference key
     *
     * @param key  the preference key
     * @param stringValue  the preference value
     */
    fun putPrefString(key: String, stringValue: String) {
        val prefs = getPrefs()
        if (prefs != null) {
            val editor = prefs.edit()
            // apply updates the in-memory preferences at once and writes to disk asynchronously.
            editor.putString(key, stringValue).apply()
        }
    }

    /**
     * Stores the long value for preference key
     *
     * @param longValue   the preference value
     * @param key  the preference key
     */
    fun putPrefLong(longValue: Long, key: String) {
        val prefs = getPrefs()
        if (prefs != null) {
            val editor = prefs.edit()
            editor.putLong(key, longValue).apply()
        }
    }

    /**
     * Returns the value for preference key, 0L if not set
     *
     * @param key  the preference key
     * @return the preference value if it exists, 0L if does not
     */
    fun getPrefLong(key: String): Long {
        val prefs = getPrefs()
        return if (prefs != null) {
            // The same 0L comes back for a missing key, a stored 0 and a lost context, so callers
            // cannot tell these apart.
            prefs.getLong(key, 0L)
        } else 0L
    }

    /**
     * Returns the value for preference key, defaultValue if not set.
     */
    fun getPrefString(key: String, defaultValue: String): String? {
        val prefs = getPrefs()
        return if (prefs != null) {
            // With no context the caller's defaultValue is returned directly.
            prefs.getString(key, defaultValue)
        } else defaultValue
    }

    /**
     * Removes the preference key and value
     */
    fun removePref(key: String) {
        val prefs = getPrefs()
        if (prefs != null) {
            val editor = prefs.edit()
            editor.remove(key).apply()
        }
    }

    /**
     * Releases the cross-process lock and closes its channel.
     */
    fun releaseLock() {
        // The lock is released before its channel is closed; both slots are forced non-null, so
        // only an instance from acquireLock may call this.
        try {
            (secondary as FileLock?)!!.release()
            (primary as FileChannel?)!!.close()
        } catch (e: IOException) {
            Log.e("CrossProcessLock", "encountered error while releasing, ignoring", e);
        }
    }

    /**
     * Returns the file that persists the installation entry, resolving its path on first use.
     */
    fun getInstallationFile(): File? {
        // Double-checked lazy initialisation: a cheap unlocked check, then a recheck under the
        // monitor so only one thread builds the File.
        if ((primary as File?) == null) {
            synchronized(this@PersistedStateHolder) {
                if ((primary as File?) != null) {
                    // Leaves only the synchronized block; control falls through to return the File
                    // another thread already stored.
                    return@synchronized
                }
                val installerFile: InstallationIdStore = (secondary as InstallationIdStore?)!!
                // ensureActive is called before appContext is read, here and in the other methods
                // that reach the store's context.
                installerFile.ensureActive()
                val file: File = installerFile.appContext.getFilesDir()
                // The name embeds persistenceKey, so stores with different keys use different
                // files.
                val installationFileName = "PersistedInstallation." + (secondary as InstallationIdStore?)!!
                    .persistenceKey() + ".json"
                primary = File(file, installationFileName)
            }
        }
        return primary as File?
    }

    /**
     * Writes the entry to a temporary file and moves it over the installation file.
     */
    fun persistEntry(entry: InstallationEntry) {
        try {
            // These keys must match the ones readPersistedEntry looks up.
            val json = JSONObject()
            json.put("Fid", entry.fid)
            // The status is stored as its ordinal, turned back into a value on read.
            json.put("Status", OrdinalUtils.ordinalOf(entry.status))
            json.put("AuthToken", entry.authToken)
            json.put("RefreshToken", entry.refreshToken)
            json.put("TokenCreationEpochInSecs", entry.tokenCreationEpochInSecs)
            json.put("ExpiresInSecs", entry.expiresInSecs)
            json.put("FisError", entry.fisError)
            val store = secondary as InstallationIdStore
            store.ensureActive()
            // The temp file sits in the same directory as the target, so the rename below replaces
            // the file in one step and readers never see a half-written entry.
            val file = File.createTempFile("PersistedInstallation", "tmp", store.appContext.getFilesDir())
            FileOutputStream(file).use { stream ->
                stream.write(json.toString().toByteArray(charset("UTF-8")))
            }
            // A failed rename becomes an IOException, which the catch below swallows like JSON and
            // write errors, so callers get no failure signal.
            if (!file.renameTo(getInstallationFile())) {
                throw IOException("unable to rename the tmpfile to PersistedInstallation")
            }
        } catch (e: JSONException) {
        } catch (e: IOException) {
        }
    }

    /**
     * Reads the installation entry; a missing or unreadable file yields an empty entry.
     */
    fun readPersistedEntry(): InstallationEntry {
        val buffer = ByteArrayOutputStream()
        // The file is read in 16384-byte chunks until read returns a negative count at end of
        // stream.
        val chunk = ByteArray(16384)
        val json: JSONObject = try {
            FileInputStream(getInstallationFile()).use { input ->
                while (true) {
                    val read = input.read(chunk, 0, 16384)
                    if (read < 0) {
                        break
                    }
                    buffer.write(chunk, 0, read)
                }
                JSONObject(buffer.toString())
            }
        } catch (e: IOException) {
            // A missing file (FileNotFoundException is an IOException) or malformed JSON yields an
            // empty object, so every field below takes its fallback.
            JSONObject()
        } catch (e: JSONException) {
            JSONObject()
        }
        // optString with a null fallback gives null for absent keys, so absent string fields stay
        // null.
        val fid = json.optString("Fid", null)
        val statusOrdinal = json.optInt("Status", 0)
        val authToken = json.optString("AuthToken", null)
        val refreshToken = json.optString("RefreshToken", null)
        val tokenCreationEpochInSecs = json.optLong("TokenCreationEpochInSecs", 0L)
        val expiresInSecs = json.optLong("ExpiresInSecs", 0L)
        val fisError = json.optString("FisError", null)
        // The stored ordinal, default 0, indexes the values from OrdinalUtils.valuesOf(5); an
        // ordinal outside their bounds throws, and a resulting 0 raises the NullPointerException
        // below.
        val registrationStatus = OrdinalUtils.valuesOf(5)[statusOrdinal]
        if (registrationStatus == 0) {
            throw NullPointerException("Null registrationStatus")
        }
        val missing = if (registrationStatus == 0) {
            " registrationStatus"
        } else {
            ""
        }
        if (!missing.isEmpty()) {
            throw IllegalStateException("Missing required properties:" + missing)
        }
        // Note the constructor order: expiresInSecs comes before tokenCreationEpochInSecs, the
        // reverse of the read order above.
        return InstallationEntry(
            fid,
            registrationStatus,
            authToken,
            refreshToken,
            expiresInSecs,
            tokenCreationEpochInSecs,
            fisError
        )
    }

    /**
     * Two-level memo: the outer map is keyed by the key's Java class, the inner KeyCache by the
     * list of wrapped type tokens, so equal token lists for the same key class share one result.
     */
    override fun computeCached(key: CacheKey, types: ArrayList<*>): Any? {
        val nsMap = secondary as ConcurrentHashMap<Any, Any>
        val keyCache = nsMap.getOrPut(TypeUtils.javaClassOf(key)) { KeyCache() } as KeyCache
        val keys = types.map { KeyWrapper(it as TypeToken) }
        val outcome = keyCache.entries.getOrPut(keys) {
            // Exceptions from the compute function are stored as TypeUtils.failureOf(e) inside the
            // Outcome, so a failure is cached too and returned on later calls without recomputing.
            Outcome(
                try {
                    (primary as Function2<Any?, Any?, Any?>).invoke(key, types) as Serializer?
                } catch (e: Throwable) {
                    TypeUtils.failureOf(e)
                }
            )
        }
        return (outcome as Outcome).value
    }

//
// Helper functions

    /**
     * Memoization
     */
    fun readAssetFile(fileName: String?): String? {
        // Per-instance cache keyed by file name; a null name is a valid HashMap key.
        val cachedFileData = secondary as HashMap<String?, String?>
        val containsKey = cachedFileData.containsKey(fileName)
        var assets: String? = ""
        if (containsKey) {
            assets = cachedFileData.get(fileName)
        } else {
            // The holder must be non-null, but its context may be null, in which case nothing is
            // read and the initial value is returned.
            val context = (primary as ContextHolder?)!!.context as Context?
            if (context != null) {
                try {
                    context.getAssets().open((fileName)!!).use { stream ->
                        BufferedReader(InputStreamReader(stream)).use { reader ->
                            val sb = StringBuilder()
                            while (true) {
                                // readLine drops line terminators, so lines are joined with no
                                // separator: a file holding "a", newline, "b" yields "ab".
                                val line = reader.readLine() ?: break
                                sb.append(line)
                            }
                            assets = sb.toString()
                        }
                    }
                } catch (e: Exception) {
                    // Any failure, including a missing asset, is logged and the result reset.
                    Log.e("astsUtl", "Error in reading the file contents", e);
                    assets = ""
                }
            }
        }

        // Only freshly read contents that pass the check are cached.
        if (!containsKey && TextHelper.hasContent(assets)) {
            // After this, later calls return the cached text without touching the context.
            cachedFileData.put(fileName, assets)
        }
        return assets
    }

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // Built by the ViewPager constructor, which puts the pager in secondary and a reusable
        // Rect in primary.
        val p: ViewPager? = secondary as ViewPager?
        val innerInsets: WindowInsetsCompat = ViewCompat.applyInsets(v, insets)
        // Consumed insets are returned as they are and the children are not visited.
        if (innerInsets.impl.isConsumed()) {
            return innerInsets
        }
        // The Rect is reused on every pass and seeded with the pager's insets before the children
        // lower it.
        val outRect: Rect? = primary as Rect?
        outRect!!.left = innerInsets.leftInset()
        outRect.top = innerInsets.topInset()
        outRect.right = innerInsets.rightInset()
        outRect.bottom = innerInsets.bottomInset()
        var i = 0
        val count = p!!.getChildCount()
        while (i < count) {
            // Every child receives the same innerInsets, not insets already reduced by earlier
            // siblings.
            val childInsets: WindowInsetsCompat = ViewCompat.dispatchInsets(p.getChildAt(i), innerInsets)
            // Each side keeps the smallest value seen: parent top 50 with children reporting top
            // 50 and 0 ends with top 0.
            outRect.left = Math.min(childInsets.leftInset(), outRect.left)
            outRect.top = Math.min(childInsets.topInset(), outRect.top)
            outRect.right = Math.min(childInsets.rightInset(), outRect.right)
            outRect.bottom = Math.min(childInsets.bottomInset(), outRect.bottom)
            ++i
        }
        // The returned insets carry those per-side minimums.
        return innerInsets.replaceInsets(outRect.left, outRect.top, outRect.right, outRect.bottom)
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        // The action-mode callbacks all forward to the wrapped callback held in primary, with
        // secondary as the ActionBarOwner.
        return (primary as ActionModeCallback?)!!.onPrepareActionMode(mode, menu)
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        return (primary as ActionModeCallback?)!!.onActionItemClicked(mode, item)
    }

    /**
     * General constructor used by acquireLock with kind 8 and by callers of other kinds.
     */
    constructor(kind: Int, primary: Any?, secondary: Any?) {
        this.kind = kind
        this.primary = primary
        this.secondary = secondary
    }

    /**
     * Leaves primary null.
     */
    constructor(secondary: Any?, kind: Int) {
        this.kind = kind
        this.secondary = secondary
    }

    constructor(secondary: Any?, primary: Any?, flag: Boolean, kind: Int) {
        this.kind = kind
        this.secondary = secondary
        this.primary = primary
    }

    /**
     * Kind 17 leaves both slots null; any other kind stores a TaggedHolder in secondary and a Long
     * creation time in primary.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            17 -> {
            }
            else -> {
                val purchase = TaggedHolder(0)
                primary = null
                secondary = purchase
                // Creation time in seconds since boot.
                primary = TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime())
            }
        }
    }

    /**
     * Kind 15, the asset reader: primary supplies the context, secondary is the memo map.
     */
    constructor(assetSource: ContextHolder?) {
        kind = 15
        primary = assetSource
        secondary = HashMap<String?, String?>()
    }

    /**
     * Kind 13 keeps the provider in primary and starts with an empty list in secondary.
     */
    constructor(fileResourceProvider: r_2) {
        kind = 13
        Dispatchers()
        primary = fileResourceProvider
        secondary = ArrayList<Any?>()
    }

    /**
     * Kind 0 serves getDependentWorkIds, which reads the database back from primary.
     */
    constructor(database: WorkDatabase_Impl) {
        kind = 0
        primary = database
        secondary = DependencyAdapter(database, 0)
    }

    /**
     * Kind 5 serves the Task continuation below, which reads the tenant from primary and the
     * manager from secondary.
     */
    constructor(manager: AppDataManager?, tenant: String?) {
        kind = 5
        primary = tenant
        secondary = manager
    }

    /**
     * Kind 22 serves clearDelayedLegacyInApps, which needs the helper in primary.
     */
    constructor(db: DatabaseHelper, logger: e0_2) {
        kind = 22
        primary = db
        secondary = logger
    }

    constructor(tables: Array<String>, observer: TableObserver?) {
        kind = 3
        secondary = observer
        kind = 3
        primary = tables
    }

    /**
     * Kind 18 serves computeCached, pairing the compute function with an empty concurrent cache.
     */
    constructor(compute: Function2<Any?, Any?, Any?>) {
        kind = 18
        primary = compute
        secondary = ConcurrentHashMap<Any, Any>()
    }

    /**
     * Kind 16 serves onApplyWindowInsets.
     */
    constructor(pager: ViewPager?) {
        kind = 16
        secondary = pager
        primary = Rect()
    }

    /**
     * Starts the poller when polling is wanted and push is not yet synced.
     */
    @Synchronized
    fun startPoller() {
        // Polling starts only when shouldPoll is true and push is not synced; either condition
        // failing only logs.
        val isPollingOn = (secondary as PollingPolicy?)!!.shouldPoll()
        val isPushSynced = (secondary as PollingPolicy?)!!.isPushSynced()
        if (isPollingOn && !isPushSynced) {
            SdkLog.debug(null, "ConvPolr", "Starting poller.")
            val pollerTask = primary as PollerTask?
            pollerTask!!.stopped = false
            // The started flag prevents scheduling twice; startPoller and stopPoller synchronize
            // on this holder, so the flags change together.
            if (!pollerTask.started) {
                pollerTask.schedule(0)
                pollerTask.started = true
            }
        } else {
            SdkLog.debug(
                null,
                "ConvPolr",
                "Not starting poller, shouldPoll: $isPollingOn,  push synced: $isPushSynced"
            )
        }
    }


    /**
     * Stops the poller, resets its backoff and clears pending polls.
     */
    @Synchronized
    fun stopPoller() {
        SdkLog.debug(null, "ConvPolr", "Stopping poller.")
        val pollerTask = primary as PollerTask
        pollerTask.stopped = true
        pollerTask.started = false
        val pod = pollerTask.backoff
        // Resetting the backoff makes the next start use the initial interval again.
        pod.current = pod.initial
        try {
            // Pending polls queued on the executor are dropped; an exception here is logged and
            // stopping still counts as done.
            pollerTask.executor.getQueue().clear()
        } catch (e: java.lang.Exception) {
            SdkLog.error("PolerCntlr", "Error in clearing the polling queue.", e)
        }
    }

    /**
     * Deletes every row of the delayed legacy in-app table.
     */
    fun clearDelayedLegacyInApps(): Boolean {
        try {
            e0_2.m("Clearing all delayed legacy in-apps from delayedLegacyInApps")
            (primary as DatabaseHelper).getWritableDatabase().delete("delayedLegacyInApps", null, null)
            e0_2.m("Successfully cleared all delayed legacy in-apps from delayedLegacyInApps")
            return true
        } catch (e: SQLiteException) {
            e0_2.p("Error clearing all delayed legacy in-apps from table delayedLegacyInApps.", e)
            return false
        }
    }

    fun setShadowPadding(left: Int, top: Int, right: Int, bottom: Int) {
        val cardView = secondary as CardView
        // Each side passed to CardView.a is the given value plus the matching side of cardView.c:
        // left 4 with cardView.c.left 8 gives 12.
        cardView.d.set(left, top, right, bottom)
        val contentPadding = cardView.c
        CardView.a(
            cardView,
            left + contentPadding.left,
            top + contentPadding.top,
            right + contentPadding.right,
            bottom + contentPadding.bottom
        )
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        val decor = (secondary as ActionBarOwner?)!!.subDecor
        // Asks the sub-decor to reapply insets before the wrapped callback creates the mode.
        ViewGroupCompat.requestApplyInsets(decor)
        return (primary as ActionModeCallback?)!!.onCreateActionMode(mode, menu)
    }

    @Throws(ApiException::class, RecaptchaException::class)
    override fun then(task: Task<Any?>): Any? {
        // A failed fetch becomes a failed task carrying the original message; checkNotNull throws
        // if the exception or its message is null.
        if (!task.isSuccessful) {
            return Tasks.forException<Any?>(
                RecaptchaException2(
                    Preconditions.checkNotNull(
                        Preconditions.checkNotNull(
                            task.exception
                        ).message
                    )
                )
            );
        }
        val result = task.result as zzahs
        val siteKey = result.zza()
        // When zzac.zzc reports true for the site key, the task fails with a message naming the
        // tenant from primary.
        if (zzac.zzc(siteKey)) {
            return Tasks.forException<Any?>(
                RecaptchaException2(StringHelper.concat("No Recaptcha Enterprise siteKey configured for tenant/project ", primary as String))
            );
        }
        // keyId is taken only when zzt's result for the site key has exactly four entries; any
        // other count leaves it null and the check below fails the task.
        val info: List<String> = zzt.zza('/').zza(siteKey)
        var keyId: String? = null
        if (info.size == 4) keyId = info[3]
        if (TextUtils.isEmpty(keyId)) {
            return Tasks.forException<Any?>(Exception(StringHelper.concat("Invalid siteKey format ", siteKey)))
        }
        // The success message is logged only if the tag is loggable at INFO.
        if (Log.isLoggable("RecaptchaHandler", Log.INFO)) {
            Log.i("RecaptchaHandler", "Successfully obtained site key for tenant " + (primary as String))
        }
        val o: AppDataManager? = secondary as AppDataManager?
        val store = o!!.firebaseApp as InstallationIdStore
        store.ensureActive()
        val context: Application = store.appContext as Application
        // fetchTaskClient returns a Task for the client, which is stored and returned below.
        val enterpriseObject: Task<RecaptchaTasksClient> = Recaptcha.fetchTaskClient(context, keyId!!)
        val taskObject: String? = primary as String?
        synchronized(o.lock) {
            o.lastResponse = result
            (o.clientTasks as HashMap<Any?, Any?>).put(taskObject, enterpriseObject)
            return enterpriseObject
        }
    }

    override fun onActionModeFinished(mode: ActionMode) {
        (primary as ActionModeCallback?)!!.onActionModeFinished(mode)
        var actionBarOwner = (secondary as ActionBarOwner?)!!
        // A pending popup-show runnable is removed from the decor view.
        if (actionBarOwner.modePopup != null) {
            actionBarOwner.window.getDecorView()
                .removeCallbacks(actionBarOwner.showPopupRunnable)
        }
        if (actionBarOwner.modeView != null) {
            // Any running fade is cancelled before a new fade to alpha 0 starts.
            if (actionBarOwner.fadeAnimator != null) actionBarOwner.fadeAnimator!!.cancel()
            val anim: ViewPropertyAnimatorCompat = ViewCompat.animate(actionBarOwner.modeView)
            anim.alpha(0.0f)
            actionBarOwner.fadeAnimator = anim
            anim.setListener(ActionBarAnimationListener(this, 2))
        }
        (actionBarOwner.host as Analytics?)!!.onSupportActionModeFinished(
            actionBarOwner.actionMode
        )
        actionBarOwner.actionMode = null;
        val decor = actionBarOwner.subDecor
        ViewGroupCompat.requestApplyInsets(decor)
        actionBarOwner.onActionModeDestroyed()
    }

    override fun provide(): Any {
        // Kind 10 builds a ContextComponent from the holder's context; every other kind pairs a
        // component from the primary factory with the config. Each call creates new objects.
        when (kind) {
            10 -> {
                val context = ((primary as ComponentRef).holder as ProviderHolder).context
                val config = (secondary as ValueFactory).provide()
                return ContextComponent(context, config as ConfigProvider)
            }
            else -> {
                val configFactory = secondary as ValueFactory
                val component = (primary as ValueFactory).provide()
                val config = configFactory.provide()
                return ProviderPair(component as ContextComponent, config as ConfigProvider)
            }
        }
    }

    override fun get(): Any {
        when (kind) {
            // Kind 1 builds a channel factory from the two providers; every other kind builds a
            // ContextScheduler. Nothing is cached between calls.
            1 -> {
                val appInstance = AppInstance()
                val eventLogger = EventLogger(7)
                val channelConfig = (primary as InstanceProvider).get()
                val notificationPermitter = secondary as InstanceProvider
                return DefaultChannelFactory(
                    appInstance,
                    eventLogger,
                    ChannelSourceConfig.DEFAULT,
                    channelConfig as ChannelSource,
                    notificationPermitter
                )
            }
            else -> {
                val context = (primary as ContextRef).context as Context
                val config = (secondary as CachedProvider).get() as SchedulingConfig
                return ContextScheduler(context, config)
            }
        }
    }

    /**
     * Fetches fresh settings, caches them to disk with their expiry and publishes them.
     */
    @Throws(InterruptedException::class, ExecutionException::class, JSONException::class)
    override fun then(task: Any?): Task<Any?> {
        // Requires the ExecutorOwner in primary and the LifecycleTracker in secondary.
        val tracker = secondary as LifecycleTracker
        // The fetch runs on the background executor, but get blocks this thread until it finishes;
        // an exception in the call surfaces as ExecutionException.
        val settingsJson =
            (primary as ExecutorOwner).backgroundWorker.executor.submit(DeferredCall(this, 15)).get() as JSONObject?
        var writer: FileWriter? = null
        // A null response caches and publishes nothing, yet the returned task still succeeds.
        if (settingsJson != null) {
            val settings = (tracker.settingsParser as SettingsParser).parse(settingsJson)
            val cacheIo = tracker.settingsCache as CachedSettingsIo
            val expiresAt = settings.expiresAtMillis
            if (Log.isLoggable("FirebaseCrashlytics", 2)) {
                Log.v("FirebaseCrashlytics", "Writing settings to cache file...", null)
            }
            try {
                // The expiry is written into the JSON before saving, so the cached file carries
                // its own expiry.
                settingsJson.put("expires_at", expiresAt)
                writer = FileWriter(cacheIo.file as File)
                writer.write(settingsJson.toString())
                writer.flush()
            } catch (e: Exception) {
                // A failed write is only logged; the settings are still published below.
                Log.e("FirebaseCrashlytics", "Failed to cache settings", e)
            } finally {
                // The writer is closed on every path.
                IoUtils.closeOrLog(writer, "Failed to close settings writer.")
            }
            LifecycleTracker.logSettings("Loaded settings: ", settingsJson)
            val instanceId = (tracker.request as SettingsRequest).instanceId
            // Mode 0 is Context.MODE_PRIVATE.
            val editor = (tracker.context as Context)
                .getSharedPreferences("com.google.firebase.crashlytics", 0).edit()
            editor.putString("existing_instance_identifier", instanceId)
            editor.apply()
            (tracker.settings as AtomicReference<Any?>).set(settings)
            ((tracker.settingsTask as AtomicReference<*>).get() as TaskCompletionSource<Any?>).trySetResult(settings)
        }
        // The returned task always succeeds with null; the settings travel only through the
        // tracker.
        return Tasks.forResult<Any?>(null)
    }
}
