/*
 * Wraps one object in `target`, with an integer `kind` chosen by the constructor, and implements
 * many unrelated callback interfaces by casting `target` to the type each one expects. The
 * implemented callbacks cover crash breadcrumbs and cached settings, work constraints, menu and
 * toolbar callbacks, content info, notification bitmaps and rendering, ad caching, stored
 * timestamps and a ranged file download. Each constructor decides which of these methods can be
 * used: calling a method whose expected type differs from `target` fails with a
 * ClassCastException. Some methods, such as `onMenuItemSelected`, `onAdLoaded`, `dismissMenus` and
 * `toString`, also branch on `kind`. `onResult` replaces `target` after construction, and
 * `onEvent` then reads it.
 */
package app.dispatch2

import a3.ConstraintController
import a3.NetworkController
import a3.NetworkStateController
import a3.TrackerController
import android.content.ClipData
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.ContentInfo
import android.view.MenuItem
import android.view.View
import android.view.Window
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.p0_2
import app.dispatch.AdEventDispatcher
import b3.ConstraintTrackers
import c1.FlowArrayCombiner
import app.callback.MultiCallbackHandler
import ads.payload.ProductConfigManager
import com.bytedance.sdk.component.DbA.eli.DbA_2
import com.bytedance.sdk.component.DbA.eli.Dfc
import com.bytedance.sdk.component.DbA.eli.Os
import com.bytedance.sdk.component.DbA.eli.nn
import com.welmevel.sup.android.ApiRequestRunnable
import com.clevertap.android.sdk.CleverTapInstanceConfig
import com.facebook.internal.e0_2
import com.google.firebase.messaging.r_2
import app.persistence.WorkSpec
import dg.SuccessListener
import g0.NotificationBuilder
import g6.EventListener
import gh.FlowUtils
import gh.ValueFlow
import h0.HandlerApi28
import notification.ToolbarActionHandler
import app.scheduler.LifecycleTracker
import ic.ConnectorResult
import jf.AdEventListener
import jf.AdUnit
import l7.Preconditions
import lf.AdCache
import m4.ConnectivityObserver
import app.callback2.ResultCallback
import n.Holder
import n.MenuBuilder
import n.MenuHost
import n.MenuItem2
import n.MenuState
import nb.BreadcrumbTask
import nb.CallResult
import nb.CrashHandler
import nb.CrashTask
import nb.StreamUtils
import nb.TaskAwaiter
import nf.AdResult
import o.MenuItemSelectCallback
import ob.ContinuationTask
import org.json.JSONException
import org.json.JSONObject
import qe.KeyboardController
import rf.AdPayload
import s0.ContentInfoCompatImpl
import s0.InsetsControllerApi26
import s0.InsetsControllerApi30
import s0.InsetsControllerApi35
import s0.MenuProviderEntry
import t3.DownloadTask
import t4.BitmapLoader
import t4.PrefsUtils
import app.storage2.FileStore
import u2.Logger
import u4.AdManager
import u4.BitmapDownloadRequest
import v5.BitmapDownloadResult
import v5.BitmapStatus
import z2.ConstraintLogDescriptor
import z2.LogTags
import z2.NetworkNotRoamingController
import zh.ThreadAsserts
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeoutException

/**
 * `target` is the only state, and `kind` only selects a branch. No method checks which constructor
 * ran, so a caller must use the methods that match the object it passed in.
 */
class TypedDelegate(var target: Any?,
                    val kind: Int) : ConsentObserver, ResultCallback,
    AdEventListener, MenuItemSelectCallback, MenuHost, ContentInfoCompatImpl,
    SuccessListener, Os, AdManager,
    EventListener {

    /**
     * Swaps in the breadcrumb receiver that `onEvent` reads later. Until this runs, `target` may
     * hold something else or null, and `onEvent` does nothing when it is null.
     */
    override fun onResult(handler: CallResult) {
        target = handler
        // Level 3 is Log.DEBUG, so the message is written only when debug logging is enabled for
        // the tag.
        if (Log.isLoggable(TAG, 3)) {
            Log.d(TAG, "Registered Firebase Analytics event receiver for breadcrumbs", null)
        }
    }

    constructor(handler: Holder) : this(handler, 13)

    constructor(config: CleverTapInstanceConfig) : this(config, 15)

    constructor(renderer: ConnectivityObserver) : this(renderer, 7)

    /**
     * The settings file lives directly under the store's files directory. `readCachedSettings`
     * later reads it as `target`.
     */
    constructor(store: FileStore) : this(File(store.filesDir as File, "com.crashlytics.settings.json"), 16)

    /**
     * Only kind 14 gets extra set-up here. Any other kind leaves `target` null.
     */
    constructor(kind: Int) : this(null, kind) {
        when (kind) {
            14 -> {
                val mainLooper = Looper.getMainLooper()
                // The Handler is built on the main looper in async mode. From API 28 that goes
                // through `HandlerApi28.createAsync`. Below that, it uses the three-argument
                // constructor found by reflection, with `true` as the boolean.
                val handler: Handler = if (Build.VERSION.SDK_INT >= 28) {
                    HandlerApi28.createAsync(mainLooper)
                } else {
                    try {
                        Handler::class.java.getDeclaredConstructor(
                            Looper::class.java,
                            Handler.Callback::class.java,
                            Boolean::class.javaPrimitiveType
                        ).newInstance(mainLooper, null, true)
                    } catch (e: IllegalAccessException) {
                        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                        // Reflection failures fall back to an ordinary main-looper Handler, so
                        // construction still succeeds, only without the async flag.
                        Handler(mainLooper)
                    } catch (e: InstantiationException) {
                        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                        Handler(mainLooper)
                    } catch (e: NoSuchMethodException) {
                        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                        Handler(mainLooper)
                    } catch (e: InvocationTargetException) {
                        // Errors thrown inside the reflected constructor are unwrapped.
                        // RuntimeExceptions and Errors are rethrown as they are, and any other
                        // cause is wrapped in a RuntimeException.
                        val cause = e.cause
                        if (cause is RuntimeException) {
                            throw cause
                        }
                        if (cause is Error) {
                            throw cause
                        }
                        throw RuntimeException(cause)
                    }
                }
                target = handler
            }
        }
    }

    constructor(trackers: ConstraintTrackers) : this(null, 18) {
        val batteryChargingController = TrackerController(trackers.batteryChargingTracker)
        val batteryNotLowController = TrackerController(trackers.batteryNotLowTracker, 0.toByte())
        val storageNotLowController = TrackerController(trackers.storageNotLowTracker, '\u0000')
        val networkTracker = trackers.networkStateTracker
        // The same network tracker backs both controllers. Only the integer argument, 2 or 3,
        // differs between them.
        val networkConnectedController = TrackerController(networkTracker, 2)
        val networkUnmeteredController = TrackerController(networkTracker, 3)
        val networkController = NetworkController(networkTracker)
        val networkStateController = NetworkStateController(networkTracker)
        // The not-roaming controller is created only on API 28 and above. Below that it is null
        // and `listOfNotNull` drops it, so the list has seven controllers instead of eight.
        val notRoamingController: NetworkNotRoamingController? = if (Build.VERSION.SDK_INT >= 28) {
            val context = trackers.context
            @Suppress("UNUSED_VARIABLE")
            val tag = LogTags.TAG
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            NetworkNotRoamingController(manager)
        } else {
            null
        }
        target = listOfNotNull<ConstraintController>(
            batteryChargingController,
            batteryNotLowController,
            storageNotLowController,
            networkConnectedController,
            networkUnmeteredController,
            networkController,
            networkStateController,
            notRoamingController
        )
    }

    constructor(window: Window, view: View) : this(null, 9) {
        val keyboardController = KeyboardController(view)
        val sdk = Build.VERSION.SDK_INT
        // The insets controller is chosen by SDK level, newest first. Below API 26 the code still
        // builds `InsetsControllerApi30`, but with 0 as the last argument, like the API 26 branch.
        target = if (sdk >= 35) {
            InsetsControllerApi35(window, keyboardController, 1)
        } else if (sdk >= 30) {
            InsetsControllerApi30(window, keyboardController, 1)
        } else if (sdk >= 26) {
            InsetsControllerApi26(window, keyboardController, 0)
        } else {
            InsetsControllerApi30(window, keyboardController, 0)
        }
    }

    constructor(info: ContentInfo) : this(info, 8)

    override fun handleBitmapRequest(bitmapDownloadRequest: BitmapDownloadRequest): BitmapDownloadResult {
        e0_2.i("handling bitmap download request in NotificationBitmapDownloadRequestHandler....")
        val iconUrl = bitmapDownloadRequest.url
        val fallbackToIcon = bitmapDownloadRequest.fallbackToIcon
        val ctx = bitmapDownloadRequest.context
        // A null or blank URL skips the download. For example, a null URL makes `isNotBlank()`
        // yield null, which is not `true`, so a NO_IMAGE result with -1 is built instead.
        val loaded = if (iconUrl?.isNotBlank() == true) {
            val bitmapResult = (target as Holder).downloadBitmap(bitmapDownloadRequest)
            // Both paths finish in `loadWithFallback`, so the `fallbackToIcon` flag applies to a
            // real download as well as to the synthetic no-image result.
            BitmapLoader.loadWithFallback(fallbackToIcon, ctx, bitmapResult)
        } else {
            val bitmapResult =
                BitmapDownloadResult(null, BitmapStatus.NO_IMAGE, -1L, null, null)
            BitmapLoader.loadWithFallback(fallbackToIcon, ctx, bitmapResult)
        }
        return loaded
    }

    override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
        // Only kind 4 handles the selection. Every other kind reports the item as not handled.
        return when (kind) {
            4 -> {
                val listener = (target as ActionMenuView).A
                var handled = false
                if (listener != null) {
                    val toolbar = (listener as MultiCallbackHandler).callback as Toolbar
                    val consumed: Boolean
                    // The item is offered first to `toolbar.G.onMenuItemSelected`. The window
                    // callback reached through `toolbar.I` is asked, with feature id 0, only when
                    // that returns false.
                    if (toolbar.G.onMenuItemSelected(item)) {
                        consumed = true
                    } else {
                        val clickListener = toolbar.I
                        consumed = if (clickListener != null) {
                            ((clickListener as MultiCallbackHandler).callback as ToolbarActionHandler)
                                .windowCallback.onMenuItemSelected(0, item)
                        } else {
                            false
                        }
                    }
                    if (consumed) {
                        handled = true
                    }
                }
                handled
            }
            else -> false
        }
    }

    override fun onAdLoaded() {
        // Both branches store the dispatcher's value under its unit id in the same cache. Kind 1
        // casts the value to `AdResult` and every other kind casts it to `AdPayload`, so a value
        // of the wrong type throws a ClassCastException.
        when (kind) {
            1 -> {
                val adData = target as AdEventDispatcher
                (adData.cache as AdCache).entries.put((adData.unit as AdUnit).id, (adData.value as AdResult))
            }
            else -> {
                val adData = target as AdEventDispatcher
                (adData.cache as AdCache).entries.put((adData.unit as AdUnit).id, (adData.value as AdPayload))
            }
        }
    }

    override fun onEvent(name: String?, bundle: Bundle?) {
        val cb = target as CallResult?
        if (cb != null) {
            try {
                // The JSON is prefixed with the marker `$A$:`. For example, event "login" with no
                // parameters becomes `$A$:{"name":"login","parameters":{}}`.
                val serializedEvent = "\$A\$:" + buildEventJson(bundle, name)
                val recorder = cb.recorder
                // The timestamp is relative to the recorder's start time, not absolute wall-clock
                // time.
                val elapsed = System.currentTimeMillis() - recorder.startTime
                // The write runs on the disk-write worker, so this callback returns without
                // waiting for the breadcrumb to be stored.
                recorder.workers.diskWriteWorker.submit(BreadcrumbTask(recorder, elapsed, serializedEvent, 0))
            } catch (e: JSONException) {
                Log.w(TAG, "Unable to serialize Firebase Analytics event to breadcrumb.", null)
            }
        }
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"

        @JvmStatic
        @Throws(JSONException::class)
        fun buildEventJson(bundle: Bundle?, s: String?): String {
            val eventJson = JSONObject()
            val paramJson = JSONObject()
            // The bundle must be non-null because `!!` throws otherwise. Each key is copied with
            // its raw value, so nested values go through `JSONObject.put` as they are.
            val keys = bundle!!.keySet().iterator()
            while (keys.hasNext()) {
                val key = keys.next() as String
                paramJson.put(key, bundle[key])
            }
            // A null name is passed through to `put`, and org.json removes the key in that case,
            // leaving only "parameters".
            eventJson.put("name", s)
            eventJson.put("parameters", paramJson)
            return eventJson.toString()
        }
    }

    override fun onSuccess(s: Void?) {
        val productConfigManager = target as ProductConfigManager

        // A successful result only forwards status 3 to the product config manager. The Void
        // argument is ignored.
        productConfigManager.handleStatus(3)
    }

    fun saveCommsTimestampI(context: Context, t: Long) {
        val cfg = target as CleverTapInstanceConfig
        // The key combines the fixed prefix with the config's `a` value, so each config keeps its
        // own entry in the shared "IJ" preferences. A second call with the same config overwrites
        // the earlier timestamp.
        val key = "comms_i:${cfg.a}"
        val prefs = PrefsUtils.getPreferences(context, "IJ")
        PrefsUtils.persist(prefs.edit().putLong(key, t))
    }

    /**
     * Same scheme as `saveCommsTimestampI`, but with the `comms_j:` prefix, so the two timestamps
     * never overwrite each other.
     */
    fun saveCommsTimestampJ(context: Context, t: Long) {
        val cfg = target as CleverTapInstanceConfig
        val key = "comms_j:${cfg.a}"
        val prefs = PrefsUtils.getPreferences(context, "IJ")
        PrefsUtils.persist(prefs.edit().putLong(key, t))
    }

    /** Returns true when none of the controllers holds the work back. */
    fun areAllConstraintsMet(workSpec: WorkSpec): Boolean {
        @Suppress("UNCHECKED_CAST")
        val controllers = target as List<ConstraintController>
        // Every controller is checked, not just the first match, so the log lists all constraints
        // that block this work. For example, if two of seven match, both are named and the method
        // returns false.
        val matched = controllers.filter { it.isConstrained(workSpec) }
        if (matched.isNotEmpty()) {
            Logger.get().debug(
                LogTags.TAG,
                "Work ${workSpec.id} constrained by " + matched.joinToString(transform = ConstraintLogDescriptor.INSTANCE)
            )
        }
        return matched.isEmpty()
    }

    fun trackConstraints(spec: WorkSpec): ValueFlow {
        @Suppress("UNCHECKED_CAST")
        val controllers = target as List<ConstraintController>
        // Only controllers that report a constraint for this spec are tracked. With none, the
        // combiner receives an empty array.
        val matched = controllers.filter { it.hasConstraint(spec) }
        val flows = matched.map { it.track(spec.constraints) }
        val flowArray = flows.toList().toTypedArray()
        // The combined flow passes through `distinctUntilChanged`, so consecutive equal values are
        // not re-emitted to collectors.
        return FlowUtils.distinctUntilChanged(FlowArrayCombiner(flowArray, 3))
    }

    fun handleUncaughtException(snapshotSubmitter: LifecycleTracker, thread: Thread, ex: Throwable) {
        val crashHandler = target as CrashHandler
        // Locking on the crash handler makes concurrent uncaught exceptions run through this block
        // one at a time.
        synchronized(crashHandler) {
            val recordEvent = "Handling uncaught exception \"$ex\" from thread ${thread.name}"
            if (Log.isLoggable(TAG, 3)) {
                Log.d(TAG, recordEvent, null)
            }
            ThreadAsserts.checkThread()
            val now = System.currentTimeMillis()
            val worker = crashHandler.workers.commonWorker
            val crashTask = CrashTask(crashHandler, now, ex, thread, snapshotSubmitter)
            // The crash task is chained onto the worker's tail under the worker's lock. It
            // therefore runs only after all earlier queued work, and the new tail is the task to
            // wait on.
            val task = synchronized(worker.lock) {
                worker.tail = worker.tail.continueWithTask(worker.executor, ContinuationTask(crashTask, 0))
                worker.tail
            }
            try {
                // This thread blocks until the chained crash task finishes. A timeout or any other
                // failure is logged and swallowed, so the method always returns normally.
                TaskAwaiter.await(task)
            } catch (timeout: TimeoutException) {
                Log.e(TAG, "Cannot send reports. Timed out while fetching settings.", null)
            } catch (other: Exception) {
                Log.e(TAG, "Error handling uncaught exception", other)
            }
        }
    }

    override fun removeCallbacks(menu: MenuBuilder, item: MenuItem) {
        val state = target as MenuState
        with(state) {
            // Only messages posted with this menu as token are removed, which cancels the runnable
            // that `postDelayedNext` queued for the same menu.
            handler.removeCallbacksAndMessages(menu)
        }
    }

    fun readCachedSettings(): JSONObject? {
        if (Log.isLoggable(TAG, 3)) {
            Log.d(TAG, "Checking for cached settings...", null)
        }
        var stream: FileInputStream? = null
        try {
            // A missing file is a normal outcome and yields null. An unreadable file or invalid
            // JSON is caught and also yields null, after an error log.
            val file = target as File
            if (!file.exists()) {
                if (Log.isLoggable(TAG, 2)) {
                    Log.v(TAG, "Settings file does not exist.", null)
                }
                return null
            }
            stream = FileInputStream(file)
            return JSONObject(StreamUtils.readToString(stream))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch cached settings", e)
            return null
        } finally {
            // The stream is closed in `finally` on every path, including the early return and the
            // failure path.
            StreamUtils.closeOrLog(stream, "Error while closing settings cache file.")
        }
    }

    override fun postDelayedNext(menu: MenuBuilder, item: MenuItem2) {
        val state = target as MenuState
        with(state) {
            // A null token clears every pending callback and message on this handler before the
            // next one is queued.
            handler.removeCallbacksAndMessages(null)
            val providers = providers
            // The lookup matches the provider by identity. An unknown menu returns early, with the
            // handler already cleared.
            val i = providers.indexOfFirst { it.menu === menu }
            if (i == -1) {
                return
            }
            // The runnable gets the provider that follows the matched one. For example, with
            // providers [A, B, C], a menu from B passes C, and a menu from C passes null.
            val providerHolder =
                if (i + 1 < providers.size) {
                    providers[i + 1]
                } else null
            // The menu is used as the message token and the runnable is due 200 ms from now in
            // uptime, so a later `removeCallbacks` for that menu can cancel it.
            handler.postAtTime(
                ApiRequestRunnable(this@TypedDelegate, providerHolder, item, menu),
                menu,
                SystemClock.uptimeMillis() + 200L
            )
        }
    }

    override fun dismissMenus(menu: MenuBuilder) {
        // Kind 4 forwards to `menuView.v` only when it is non-null. Every other kind treats
        // `target` as a Toolbar.
        when (kind) {
            4 -> {
                val menuView = target as ActionMenuView
                menuView.v?.dismissMenus(menu)
            }
            else -> {
                val toolbar = target as Toolbar
                val presenter = toolbar.a.t
                // The entries in `toolbar.G.providers` are each cast to `p0_2` and called only
                // when `toolbar.a.t` is null or not showing a menu. `toolbar.O` is called in
                // either case whenever it is non-null.
                if (presenter == null || !presenter.isMenuShowing()) {
                    @Suppress("UNCHECKED_CAST")
                    for (provider in toolbar.G.providers as CopyOnWriteArrayList<MenuProviderEntry>) {
                        (provider as p0_2).a.t(menu)
                    }
                }
                val callback = toolbar.O
                if (callback != null) {
                    callback.dismissMenus(menu)
                }
            }
        }
    }

    override fun toString(): String {
        // Only kind 8 prints the wrapped ContentInfo. Other kinds use the default Object string.
        return when (kind) {
            8 -> {
                val parcel = target as ContentInfo
                "ContentInfoCompat{$parcel}"
            }
            else -> super.toString()
        }
    }

    /**
     * These accessors expect a ContentInfo in `target`, as stored by the kind 8 constructor. Any
     * other kind throws a ClassCastException here.
     */
    override fun getContentInfo(): ContentInfo {
        val contentInfo = target as ContentInfo
        return contentInfo
    }

    override fun getSource2(): Int {
        val contentInfo = target as ContentInfo
        return contentInfo.source
    }

    override fun getClip2(): ClipData {
        val contentInfo = target as ContentInfo
        return contentInfo.clip
    }

    override fun getFlags2(): Int {
        val contentInfo = target as ContentInfo
        return contentInfo.flags
    }

    fun populateNotification(
        context: Context, extras: Bundle, id: Int, builder: NotificationBuilder, forceRender: Boolean) {
        // Below API 31, rendering is skipped unless `forceRender` is true. From API 31 on, it
        // always goes to the renderer.
        if (Build.VERSION.SDK_INT < 31 && !forceRender) {
            return
        }
        val renderer = target as ConnectivityObserver
        renderer.render(context, extras, id, builder, null)
    }

    override fun get(): Any {
        val connectorBackend = target as r_2
        // The value is cast, checked for null and returned. A missing result fails in
        // `Preconditions.checkNotNull` instead of being returned as null.
        val result = connectorBackend.b as ConnectorResult
        Preconditions.checkNotNull(result)
        return result
    }

    override fun eli(request: DbA_2, exception: IOException) {
        // A transport error fails the download task with code 30000 and the exception message.
        DownloadTask.fail(target as DownloadTask, 30000, exception.message)
    }

    override fun eli(request: DbA_2, response: nn?) {
        // A null response fails the task with code 30002 without touching any stream.
        if (response == null) {
            DownloadTask.fail(target as DownloadTask, 30002, "response is empty")
            return
        }
        val task = target as DownloadTask
        var body: Dfc? = null
        var stream: InputStream? = null
        try {
            try {
                // The stored `supportsRange` value decides both the branch here and, later,
                // whether `finally` may mark the task complete. When it is false, the task fails
                // using the response's `Os()` and `ui()` values as code and message.
                task.supportsRange = response.aGH()
                if (!task.supportsRange) {
                    DownloadTask.fail(task, response.Os(), response.ui())
                } else {
                    body = response.MGA()
                    if (task.supportsRange && body != null) {
                        // The total is the body length plus the resume offset, so it refers to the
                        // whole file. For example, a 20000-byte body resumed at 1000 gives 21000.
                        task.totalBytes = body.eli() + task.resumeOffset
                        stream = body.Os()
                    }
                    if (stream != null) {
                        val buf = ByteArray(8192)
                        // Writing starts at the resume offset, while `downloadLen` counts only the
                        // bytes received in this call.
                        var writePosition = task.resumeOffset
                        var downloadLen = 0L
                        reading@ while (true) {
                            var readLen = 0
                            while (true) {
                                // Each read fills the rest of the 8 KB buffer, starting at
                                // `readLen`, so one buffer can collect several short reads before
                                // it is written.
                                val read = stream.read(buf, readLen, 8192 - readLen)
                                if (read == -1) {
                                    // End of stream leaves both loops. Completion is decided later
                                    // in `finally` from the file length.
                                    task.monitor.aqO()
                                    break@reading
                                }
                                readLen += read
                                downloadLen += read.toLong()
                                // Write out once the buffer is full or the last byte has arrived
                                val writeChunk = downloadLen % 8192L == 0L ||
                                    downloadLen == task.totalBytes - task.resumeOffset
                                task.monitor.dV()
                                task.monitor.aqO()
                                if (writeChunk) {
                                    // The file seek and write are done under the task's lock, so
                                    // no other writer moves the file pointer between the two
                                    // calls.
                                    synchronized(task.lock) {
                                        val raf = task.raf
                                        val start = writePosition.toInt()
                                        task.monitor.dV()
                                        // A failed seek or write ends the download through the
                                        // catch below, which fails the task.
                                        raf.seek(start.toLong())
                                        raf.write(buf, 0, readLen)
                                        writePosition += readLen.toLong()
                                    }
                                    // Leaving the inner loop resets `readLen` to 0, so the next
                                    // bytes fill the buffer from the start.
                                    break
                                }
                            }
                        }
                    } else {
                        // A response without an input stream fails with code 30003.
                        DownloadTask.fail(task, 30003, "input_stream is empty")
                    }
                }
            } catch (e: Throwable) {
                // Any throwable from the reads or writes, including a failed seek, is reported
                // once with code 30001.
                DownloadTask.fail(task, 30001, e.message)
            }
        } finally {
            // Streams are closed innermost first, then the response. Errors while closing or
            // checking the file are swallowed.
            try {
                stream?.close()
                body?.close()
                response.close()
                // The task is marked complete only when ranges were supported and the file length
                // equals `totalBytes`, for example 21000 in the example above. Otherwise the task
                // is left as it was.
                if (task.supportsRange && task.file.length() == task.totalBytes) {
                    DownloadTask.complete(task)
                }
            } catch (ignored: Throwable) {
            }
        }
    }
}
