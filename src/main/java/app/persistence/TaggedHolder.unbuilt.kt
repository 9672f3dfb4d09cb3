/*
 * Gathers many unrelated Android helpers into one class: atomic file writes through .new and .bak
 * siblings, styled-attribute and font lookups, work-tag queries and inserts on a WorkDatabase,
 * copying values between a Bundle and worker input data, emoji sequence matching against a trie,
 * constraint-layout measuring, encrypted cache storage, preference migration, and turning a
 * messaging payload into a posted notification. Each constructor fills three untyped slots, first,
 * second and third, and sets kind, and the methods cast those slots back to the types that
 * constructor stored. Some methods work in pairs through a shared slot: startWrite, finishWrite
 * and failWrite use the same file trio, logEvent waits on a latch in third that onEvent counts
 * down, and process calls hasGlyph with the checker in third.
 */
package app.persistence

import app.cache.EventLogger
import analytics.EventReceiver
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.location.LocationManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.Editable
import android.text.Selection
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import androidx.core.graphics.drawable.IconCompat
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkDatabase_Impl
import channels.ChannelHelper
import com.welmevel.sup.android.AppSettings
import com.welmevel.sup.android.MainActivity
import com.welmevel.sup.android.SessionTracker
import com.clevertap.android.sdk.CleverTapInstanceConfig
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.common.util.PlatformVersion
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessagingService
import compat.DrawableManager
import compat.FontCallback
import config.AppContext
import config.ConfigManager
import config.ConfigSource
import content.ContextCompat
import contracts.Component
import coroutines.ScopeFactory
import crashlog.CrashLogger
import crypto.EncryptionHandler
import dbutil.Queries
import emoji.DefaultGlyphChecker
import emoji.EmojiMetadata
import emoji.EmojiNode
import emoji.EmojiProcessCallback
import emoji.EmojiSpan
import emoji.MarkExclusionCallback
import emoji.ProcessorStateMachine
import emoji.QueuedRunnable
import encoders.EncodingException
import encoders.ObjectEncoder
import encoding.EncoderContext
import events.EventHandler
import events.EventStore
import factories.SpanFactory
import fonts.FontLoader
import functions.Condition
import handlers.ResponseHandler
import helpers.MiscUtils
import id.Factory
import id.InstanceFactory
import id.LazyProvider
import inject.CachedSource
import inject.Source
import jobs.TaskCallable
import layout.Widget
import layout.WidgetContainer
import logging.Logger
import measure.Measure
import notification.NotificationBuilder
import notification.PictureStyle
import notification.TextStyle
import payload.ServiceValue
import providers.ValueProvider
import query.SqlQuery
import relink.LibraryInstaller
import remote.RemoteSettings
import resources.DownloadListener
import resources.DownloadTask
import sdk.Bootstrap
import sdk.CoreState
import sdk.DeviceInfo
import sdk.LogConfig
import sdk.StorageHelper
import sessions.FileProducer
import sessions.SessionDataSerializer
import sessions.SessionSource
import sessions.StoreFactory
import storage.DataStore
import store.Connection
import store.Listener
import store.Manager
import support.DataHolder
import support.LibraryLoader
import system.ExitInfoReader
import tasks.TaskExecutor
import twilight.TwilightState
import util.Utils
import work.DataBuilder
import workdata.InputData
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Collections
import java.util.Hashtable
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.coroutines.CoroutineContext
import kotlin.random.asKotlinRandom

/**
 * Implements five interfaces at once, but each instance only serves the role its constructor set
 * up. The transfer methods branch on kind 18 versus any other value, and get() branches on kind 13
 * versus any other value; no other method reads kind. Slots are cast with as, so an instance built
 * for one role throws at the first cast when used for another, and a slot left null fails the same
 * way.
 */
class TaggedHolder : Component, Factory, Source, EventReceiver, EventLogger {


    /**
     * Generic constructor that stores the three slots as given and takes kind from the caller. The
     * constructors that take kind as an argument are the only ones that can produce kind 18 or 13,
     * and only this one also fills the slots.
     */
    constructor(first: Any?, second: Any?, third: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * Keeps at most one pending runnable. The runnable from the previous call, held in third, is
     * run at once on the calling thread. Only then is a new h_2 built from first and the event,
     * stored in third, and posted at the front of the handler's queue, so a new event never leaves
     * the previous one unrun.
     */
    fun postDispatchRunnable(event: androidx.lifecycle.n_2) {
        val previous = third as androidx.fragment.app.h_2?
        previous?.run()
        val runnable = androidx.fragment.app.h_2(first as androidx.lifecycle.y_2, event)
        third = runnable
        val handler = second as Handler
        handler.postAtFrontOfQueue(runnable)
    }

    fun process(
        charSequence: CharSequence,
        start: Int,
        end: Int,
        maxEmojiCount: Int,
        processAll: Boolean,
        callback: EmojiProcessCallback
    ): Any? {
        // Matching walks a trie one code point at a time, starting from the node in second's c
        // field. The state machine tracks the current node, the depth reached, and whether a match
        // is in progress, which is state 2.
        val stateMachine = ProcessorStateMachine((second as com.google.firebase.messaging.r_2).c as EmojiNode)
        var currentOffset = start
        var codePoint = Character.codePointAt(charSequence, currentOffset)
        var emojiCount = 0
        var keepProcessing = true
        // Each pass of the outer loop starts a candidate sequence at emojiStart. The inner loop
        // picks one action per code point: 1 drops the candidate and restarts one code point after
        // emojiStart, 2 consumes the code point and keeps matching, and 3 reports the sequence
        // that ends just before currentOffset.
        outer@ while (true) {
            val emojiStart = currentOffset
            while (currentOffset < end && emojiCount < maxEmojiCount && keepProcessing) {
                val children = stateMachine.currentNode.children
                val node: EmojiNode? = if (children == null) null else children.get(codePoint) as EmojiNode?
                val action: Int
                // When no match is in progress, a code point that has a child node starts a match
                // at depth 1, and any other code point resets the state machine.
                if (stateMachine.state != 2) {
                    if (node == null) {
                        stateMachine.reset()
                        action = 1
                    } else {
                        stateMachine.state = 2
                        stateMachine.currentNode = node
                        stateMachine.currentDepth = 1
                        action = 2
                    }
                } else if (node != null) {
                    stateMachine.currentNode = node
                    stateMachine.currentDepth++
                    action = 2
                } else if (codePoint == 65038) {
                    stateMachine.reset()
                    action = 1
                } else if (codePoint != 65039) {
                    val current = stateMachine.currentNode
                    if (current.metadata != null) {
                        if (stateMachine.currentDepth == 1) {
                            if (!stateMachine.prefersEmojiStyle()) {
                                stateMachine.reset()
                                action = 1
                            } else {
                                stateMachine.flushNode = stateMachine.currentNode
                                stateMachine.reset()
                                action = 3
                            }
                        } else {
                            stateMachine.flushNode = current
                            stateMachine.reset()
                            action = 3
                        }
                    } else {
                        stateMachine.reset()
                        action = 1
                    }
                } else {
                    action = 2
                }
                // lastCodepoint holds the code point just examined, whatever action was chosen for
                // it.
                stateMachine.lastCodepoint = codePoint
                if (action != 1) {
                    if (action != 2) {
                        if (action != 3) {
                            continue
                        }
                        // Action 3 does not advance currentOffset, so the code point that ended
                        // the match is examined again as the start of the next candidate. Unless
                        // processAll is set, a sequence the paint already has a glyph for is
                        // skipped: the callback isn't called and the sequence isn't counted.
                        if (!processAll && hasGlyph(charSequence, emojiStart, currentOffset, stateMachine.flushNode.metadata)) {
                            continue@outer
                        }
                        // The callback's return value can stop all further matching, and each
                        // reported sequence counts toward maxEmojiCount. Once either limit is hit,
                        // the inner loop exits, the trailing check runs, and the callback's result
                        // is returned.
                        keepProcessing = callback.handleEmoji(charSequence, emojiStart, currentOffset, stateMachine.flushNode.metadata)
                        emojiCount++
                        continue@outer
                    }
                    currentOffset = Character.charCount(codePoint) + currentOffset
                    if (currentOffset < end) {
                        codePoint = Character.codePointAt(charSequence, currentOffset)
                    }
                    continue
                }
                // Action 1 rewinds to one code point past emojiStart, not past currentOffset, so
                // each inner code point of a failed multi-code-point candidate can start a new
                // candidate. Example: with emojiStart 0 and a failure at offset 4, matching
                // resumes at offset 1, or at offset 2 when the first code point is a surrogate
                // pair.
                currentOffset = Character.charCount(Character.codePointAt(charSequence, emojiStart)) + emojiStart
                if (currentOffset < end) {
                    codePoint = Character.codePointAt(charSequence, currentOffset)
                }
                continue@outer
            }
            // Handles a match that is still open when the range ends. It is reported under the
            // same depth, limit and glyph rules as inside the loop, but the callback's return
            // value is not used because no text remains.
            if (stateMachine.state == 2 && stateMachine.currentNode.metadata != null
                && (stateMachine.currentDepth > 1 || stateMachine.prefersEmojiStyle()) && emojiCount < maxEmojiCount && keepProcessing
                && (processAll || !hasGlyph(charSequence, emojiStart, currentOffset, stateMachine.currentNode.metadata))) {
                callback.handleEmoji(charSequence, emojiStart, currentOffset, stateMachine.currentNode.metadata)
            }
            return callback.getResult()
        }
    }

    /**
     * Entries for which Utils.isEmpty is true are removed from the caller's set in place. A
     * failure while removing is only logged, and the remaining URLs are still queued.
     */
    fun queueDownloads(urls: HashSet<String>, listener: DownloadListener) {
        val results = HashMap<Any?, Any?>()
        try {
            val iterator = urls.iterator()
            while (iterator.hasNext()) {
                if (Utils.isEmpty(iterator.next())) {
                    iterator.remove()
                }
            }
        } catch (e: Exception) {
            Logger.logError("Utils", "Error removing empty items from collection", e)
        }
        Logger.logDebug(null, "HelpshiftNotificationResourceCacheManager",
            "Queueing notification resource downloads, size: " + urls.size)
        // Each URL becomes its own QueuedRunnable on the executor from second's a_7, and all of
        // them write into the shared results map. The DownloadTask posted 1000 ms later receives
        // that same map and the final URL count.
        for (url in urls) {
            ((second as com.google.firebase.messaging.r_2).a_7 as TaskExecutor).execute(QueuedRunnable(this, url, results, 1))
        }
        val size = urls.size
        Utils.postDelayed(DownloadTask(this, 20, size, results, listener), 1000L)
    }

    /**
     * Releases the TypedArray in second. Call it once, after the last get* call, because those
     * methods all read from the array.
     */
    fun recycle() {
        (second as TypedArray).recycle()
    }

    /**
     * Builds a preference name per device and per first. Example: device id d1 and first acct give
     * triggers_per_inapp:d1:acct. The context is held only weakly, so this returns null once the
     * context has been collected.
     */
    fun getPreferences(): SharedPreferences? {
        val name = "triggers_per_inapp:" + (second as DeviceInfo).getDeviceId() + ":" + (first as String)
        val context = (third as WeakReference<*>).get() as Context? ?: return null
        return StorageHelper.getPreferences(context, name)
    }

    /**
     * Sets the container's size with its minimums cleared, then restores the minimums with any
     * negative value stored as 0. Example: minWidth -5 comes back as 0, while 30 stays 30. The
     * layout in third then runs with the given pass.
     */
    fun solveLinearSystem(container: WidgetContainer, pass: Int, width: Int, height: Int) {
        val minWidth = container.minWidth
        val minHeight = container.minHeight
        container.minWidth = 0
        container.minHeight = 0
        container.setWidth(width)
        container.setHeight(height)
        if (minWidth < 0) {
            container.minWidth = 0
        } else {
            container.minWidth = minWidth
        }
        if (minHeight < 0) {
            container.minHeight = 0
        } else {
            container.minHeight = minHeight
        }
        val layout = third as WidgetContainer
        layout.pass = pass
        layout.layout()
    }

    /**
     * Opens the .new file for writing. If a .bak file is present, it is first renamed over the
     * base file, so the base file is restored before the new write begins. If the first open
     * fails, missing parent directories are created and the open is retried once; either failure
     * surfaces as an IOException.
     */
    @Throws(IOException::class)
    fun startWrite(): FileOutputStream {
        val newFile = second as File
        val backupFile = third as File
        if (backupFile.exists()) {
            rename(backupFile, first as File)
        }
        try {
            return FileOutputStream(newFile)
        } catch (e: FileNotFoundException) {
            if (!newFile.parentFile.mkdirs()) {
                throw IOException("Failed to create directory for $newFile")
            }
            try {
                return FileOutputStream(newFile)
            } catch (e2: FileNotFoundException) {
                throw IOException("Failed to create new file $newFile", e2)
            }
        }
    }

    /**
     * Encrypts the data with the handler in third and stores the result under variablesKey in the
     * preference file named by second. Any Throwable, including one thrown during encryption, is
     * swallowed and logged only when LogConfig.level is above 0, so the caller gets no signal of
     * the failure.
     */
    fun storeDataInCache(data: String) {
        com.facebook.internal.e0_2.a("storeDataInCache() called with: data = [$data]")
        try {
            val encrypted = (third as EncryptionHandler).encrypt(data)
            StorageHelper.putString(first as Context, second as String, "variablesKey", encrypted)
        } catch (e: Throwable) {
            if (LogConfig.level > 0) {
                Log.d("CleverTap", "storeDataInCache failed", e)
            }
        }
    }

    /**
     * Rebuilds the list in first from scratch. It holds every child whose horizontal or vertical
     * behaviour is 3, and needBuildGraph is then set on the container's dependency graph.
     */
    fun updateHierarchy(container: WidgetContainer) {
        @Suppress("UNCHECKED_CAST")
        val variableWidgets = first as ArrayList<Any?>
        variableWidgets.clear()
        val size = container.children.size
        for (i in 0 until size) {
            val widget = container.children[i] as Widget
            val behaviors = widget.dimensionBehaviors
            if (behaviors[0] == 3 || behaviors[1] == 3) {
                variableWidgets.add(widget)
            }
        }
        container.dependencyGraph.needBuildGraph = true
    }

    /**
     * Each call resolves the connection and listener from their CachedSources and wraps a fresh
     * DataHolder over the executor in a new CachedSource. The returned Manager therefore never
     * shares that source with Managers from earlier calls.
     */
    override fun provide(): Any {
        val connection = (first as CachedSource).provide()
        val executor = second as TaskExecutor
        val holder = DataHolder(executor, 28)
        val source = CachedSource(holder)
        val listener = (third as CachedSource).provide()
        return Manager(connection as Connection, source, listener as Listener)
    }

    /**
     * Kind 18 copies a string list from the Bundle in second into the DataBuilder in third under
     * first + key, turning null elements into empty strings. Any other kind reads the array back
     * from the InputData in second, turns empty strings into null and puts the list into the
     * Bundle in third. Example: [a, null] is stored as [a, ""] and read back as [a, null]; an
     * element that was "" also comes back as null. A missing list returns an empty list and stores
     * nothing.
     */
    fun transferStringList(key: String): ArrayList<String?> {
        when (kind) {
            18 -> {
                var list: ArrayList<String?>? = (second as Bundle).getStringArrayList(key)
                if (list == null) {
                    list = ArrayList()
                } else {
                    val values = arrayOfNulls<String>(list.size)
                    for (i in 0 until list.size) {
                        var value = list[i]
                        if (value == null) {
                            value = ""
                        }
                        values[i] = value
                    }
                    val builder = third as DataBuilder
                    val fullKey = (first as String) + key
                    builder.values.put(fullKey, values)
                }
                return list
            }
            else -> {
                val prefix = first as String
                val values = (second as InputData).getStringArray(prefix + key)
                val list: ArrayList<String?>
                if (values == null) {
                    list = ArrayList()
                } else {
                    list = ArrayList(values.size)
                    for (i in values.indices) {
                        val value = values[i]
                        list.add(if (value.isEmpty()) null else value)
                    }
                    (third as Bundle).putStringArrayList(key, list)
                }
                return list
            }
        }
    }

    /**
     * Kind 18 copies bundle.getInt(key), which is 0 for a missing key, into the builder under
     * first + key. For any other kind, a stored value that is missing or isn't an Int is written
     * to the Bundle as 0.
     */
    fun transferInt(key: String) {
        when (kind) {
            18 -> {
                val bundle = second as Bundle
                val prefix = first as String
                val builder = third as DataBuilder
                val fullKey = prefix + key
                val value = bundle.getInt(key)
                builder.values.put(fullKey, value)
            }
            else -> {
                val prefix = first as String
                val data = second as InputData
                val fullKey = prefix + key
                val stored = data.values[fullKey]
                val value = if (stored is Int) stored else 0
                (third as Bundle).putInt(key, value)
            }
        }
    }

    /**
     * Logs through the DataHolder in first, then blocks the caller for up to 500 ms until onEvent
     * sees the _ae callback. The latch is created before the event is logged, so a callback that
     * arrives during logging still counts down. third is cleared afterwards, so later callbacks
     * are ignored. Synchronizing on second stops concurrent calls from replacing each other's
     * latch.
     */
    override fun logEvent(bundle: Bundle) {
        synchronized(second!!) {
            val logger = CrashLogger.instance
            logger.debug("Logging event _ae to Firebase Analytics with params $bundle")
            third = CountDownLatch(1)
            (first as DataHolder).logEvent(bundle)
            logger.debug("Awaiting app exception callback from Analytics...")
            try {
                if ((third as CountDownLatch).await(500, TimeUnit.MILLISECONDS)) {
                    logger.debug("App exception callback received from Analytics listener.")
                } else {
                    logger.warn("Timeout exceeded while awaiting app exception callback from Analytics listener.", null)
                }
            } catch (e: InterruptedException) {
                Log.e("FirebaseCrashlytics",
                    "Interrupted while awaiting app exception callback from Analytics listener.", null)
            }
            third = null
        }
    }

    fun transferLong(key: String) {
        when (kind) {
            18 -> transferLongOrDefault(0L, key)
            else -> transferLongOrDefault(0L, key)
        }
    }

    /**
     * Looks up the encoder by the value's exact runtime class, so a subclass without its own entry
     * throws EncodingException. A null value writes nothing. The context carries both maps and the
     * ObjectEncoder from third.
     */
    @Throws(IOException::class)
    fun encode(value: Any?, stream: ByteArrayOutputStream) {
        @Suppress("UNCHECKED_CAST")
        val objectEncoders = first as HashMap<Any?, Any?>
        @Suppress("UNCHECKED_CAST")
        val context = EncoderContext(stream, objectEncoders, second as HashMap<Any?, Any?>, third as ObjectEncoder)
        if (value == null) {
            return
        }
        val encoder = objectEncoders[value.javaClass] as ObjectEncoder?
        if (encoder == null) {
            throw EncodingException("No encoder for " + value.javaClass.toString())
        }
        encoder.encode(value, context)
    }

    /**
     * Kind 13 builds a store through StoreFactory from the application context, a serializer, and
     * a scope on the blocking dispatcher. Every other kind builds RemoteSettings. The providers
     * are asked again on each call.
     */
    override fun get(): Any {
        when (kind) {
            13 -> {
                val appContext = (first as InstanceFactory).instance as Context
                val blockingDispatcher = (second as ValueProvider).get() as CoroutineContext
                val serializer = (third as LazyProvider).get() as SessionDataSerializer
                return StoreFactory.create(
                    serializer,
                    DataHolder(com.ironsource.sdk.controller.a0_2(serializer, 4)),
                    ScopeFactory.create(blockingDispatcher),
                    FileProducer(appContext, 1)
                )
            }
            else -> {
                val backgroundDispatcher = (first as ValueProvider).get() as CoroutineContext
                val source = (second as ValueProvider).get() as SessionSource
                val dataStore = (third as LazyProvider).get() as DataStore
                return RemoteSettings(backgroundDispatcher, source, dataStore)
            }
        }
    }

    /**
     * Follows the same pattern as transferInt but with a caller-supplied default. Kind 18 uses the
     * default for a missing Bundle key; other kinds use it for a stored value that is missing or
     * isn't a Long. Example: default 5 with a stored Int 7 writes 5, because only a Long is
     * accepted.
     */
    fun transferLongOrDefault(defaultValue: Long, key: String) {
        when (kind) {
            18 -> {
                val bundle = second as Bundle
                val prefix = first as String
                val builder = third as DataBuilder
                val fullKey = prefix + key
                val value = bundle.getLong(key, defaultValue)
                builder.values.put(fullKey, value)
            }
            else -> {
                val prefix = first as String
                val data = second as InputData
                val fullKey = prefix + key
                val stored = data.values[fullKey]
                val value = if (stored is Long) stored else defaultValue
                (third as Bundle).putLong(key, value)
            }
        }
    }

    /**
     * Abandons a write started by startWrite. The stream is synced and closed, with each failure
     * only logged, and the .new file is deleted, so the base file keeps its previous content. A
     * null stream does nothing.
     */
    fun failWrite(stream: FileOutputStream?) {
        val newFile = second as File
        if (stream != null) {
            try {
                stream.fd.sync()
            } catch (e: IOException) {
                Log.e("AtomicFile", "Failed to sync file output stream")
            }
            try {
                stream.close()
            } catch (e: IOException) {
                Log.e("AtomicFile", "Failed to close file output stream", e)
            }
            if (!newFile.delete()) {
                Log.e("AtomicFile", "Failed to delete new file $newFile")
            }
        }
    }

    /**
     * Commits a write. Syncing before closing puts the data on disk before the .new file is
     * renamed over the base file. Sync and close failures are logged, and the rename still
     * happens. A null stream returns without renaming.
     */
    fun finishWrite(stream: FileOutputStream?) {
        if (stream == null) {
            return
        }
        try {
            stream.fd.sync()
        } catch (e: IOException) {
            Log.e("AtomicFile", "Failed to sync file output stream")
        }
        try {
            stream.close()
        } catch (e: IOException) {
            Log.e("AtomicFile", "Failed to close file output stream", e)
        }
        rename(second as File, first as File)
    }

    /**
     * Kind 18 skips a missing string instead of storing null. Other kinds always call putString,
     * so a missing value is written to the Bundle as null.
     */
    fun transferString(key: String) {
        when (kind) {
            18 -> {
                val value = (second as Bundle).getString(key)
                if (value != null) {
                    val builder = third as DataBuilder
                    val fullKey = (first as String) + key
                    builder.values.put(fullKey, value)
                }
            }
            else -> {
                val prefix = first as String
                val value = (second as InputData).getString(prefix + key)
                (third as Bundle).putString(key, value)
            }
        }
    }

    /**
     * Tries the resource id through ContextCompat first. It then falls back to the array's own
     * getColorStateList, which also covers inline values and returns null when the attribute isn't
     * set.
     */
    fun getColorStateList(index: Int): ColorStateList? {
        val array = second as TypedArray
        if (array.hasValue(index)) {
            val resourceId = array.getResourceId(index, 0)
            if (resourceId != 0) {
                val colorStateList = ContextCompat.getColorStateList(first as Context, resourceId)
                if (colorStateList != null) {
                    return colorStateList
                }
            }
        }
        return array.getColorStateList(index)
    }

    /**
     * Uses the same fallback as getColorStateList. The difference is that a non-zero resource id
     * always goes to MiscUtils.loadDrawable, and that result is returned even when it is null.
     */
    fun getDrawable(index: Int): Drawable? {
        val array = second as TypedArray
        if (array.hasValue(index)) {
            val resourceId = array.getResourceId(index, 0)
            if (resourceId != 0) {
                return MiscUtils.loadDrawable(first as Context, resourceId)
            }
        }
        return array.getDrawable(index)
    }

    /**
     * Unlike getDrawable, this returns null when the attribute has no resource id instead of
     * reading an inline value. The drawable manager is locked while its resource manager loads, so
     * concurrent callers wait on each other.
     */
    fun getDrawableIfKnown(index: Int): Drawable? {
        if ((second as TypedArray).hasValue(index)) {
            val resourceId = (second as TypedArray).getResourceId(index, 0)
            if (resourceId != 0) {
                val manager = DrawableManager.get()
                val context = first as Context
                return synchronized(manager) {
                    manager.resourceManager.getDrawable(context, resourceId, true)
                }
            }
        }
        return null
    }

    /**
     * The TypedValue in third is created on first use, and later calls share it. The method
     * returns null when there is no resource id or when the context is restricted.
     */
    fun getFont(index: Int, style: Int, callback: FontCallback?): Typeface? {
        val resourceId = (second as TypedArray).getResourceId(index, 0)
        if (resourceId != 0) {
            if (third == null) {
                third = TypedValue()
            }
            val context = first as Context
            val typedValue = third as TypedValue
            if (!context.isRestricted) {
                return FontLoader.loadFont(context, resourceId, typedValue, style, callback, true, false)
            }
        }
        return null
    }

    /**
     * Counts down only while logEvent has a latch in third, and only for the _ae event. Other
     * events, and callbacks that arrive outside a logEvent call, have no effect.
     */
    override fun onEvent(name: String?, params: Bundle?) {
        val latch = third as CountDownLatch?
        if (latch != null && "_ae" == name) {
            latch.countDown()
        }
    }

    /**
     * The cursor and the statement are released in finally, so they are freed even if reading a
     * row throws. DISTINCT makes each tag appear once, and an unknown id gives an empty list.
     */
    fun getTagsForWorkSpecId(id: String): ArrayList<String?> {
        val query = SqlQuery.acquire(1, "SELECT DISTINCT tag FROM worktag WHERE work_spec_id=?")
        query.bindString(1, id)
        val database: WorkDatabase = first as WorkDatabase_Impl
        database.assertNotSuspendingTransaction()
        val cursor = Queries.query(database, query)
        try {
            val tags = ArrayList<String?>(cursor.count)
            while (cursor.moveToNext()) {
                tags.add(cursor.getString(0))
            }
            return tags
        } finally {
            cursor.close()
            query.release()
        }
    }

    /**
     * Returns 0 when the preferences can't be opened because the context is gone, and also when no
     * count is stored under the campaign's key.
     */
    fun getTriggerCount(campaignId: String): Int {
        val preferences = getPreferences() ?: return 0
        return preferences.getInt(triggerKey(campaignId), 0)
    }

    /**
     * System.mapLibraryName adds the platform prefix and suffix, so on Android this is
     * libpl_droidsonroids_gif.so inside the directory from getDir("lib", 0).
     */
    fun getLibraryFile(context: Context): File {
        val name = System.mapLibraryName("pl_droidsonroids_gif")
        return File(context.getDir("lib", 0), name)
    }

    /**
     * Returns true when the message is handled here: either gcm.n.noui asks for no UI, or a
     * notification was posted. It returns false only when input isn't keyguard-restricted and this
     * process is listed with importance 100, which leaves the message to the caller.
     */
    fun handleNotification(): Boolean {
        if ((third as DataHolder).getBoolean("gcm.n.noui")) {
            return true
        }
        val service: Context = second as FirebaseMessagingService
        // The process check is skipped while the keyguard restricts input, so a notification is
        // built even for a process with importance 100. On releases before Lollipop, a 10 ms sleep
        // comes before reading the process list.
        if (!(service.getSystemService("keyguard") as KeyguardManager).inKeyguardRestrictedInputMode()) {
            if (!PlatformVersion.isAtLeastLollipop()) {
                SystemClock.sleep(10L)
            }
            val myPid = android.os.Process.myPid()
            val runningAppProcesses = (service.getSystemService("activity") as ActivityManager).runningAppProcesses
            if (runningAppProcesses != null) {
                for (info in runningAppProcesses) {
                    if (info.pid == myPid) {
                        if (info.importance == 100) {
                            return false
                        }
                        break
                    }
                }
            }
        }
        val imageUrl = (third as DataHolder).getString("gcm.n.image")
        val imageDownload: com.google.firebase.messaging.n_2?
        if (!TextUtils.isEmpty(imageUrl)) {
            imageDownload = try {
                com.google.firebase.messaging.n_2(URL(imageUrl))
            } catch (e: MalformedURLException) {
                Log.w("FirebaseMessaging", "Not downloading image, bad URL: $imageUrl")
                null
            }
        } else {
            imageDownload = null
        }
        // The image download is submitted before the notification is built, so it runs alongside
        // the remaining steps. Its task is awaited only near the end.
        if (imageDownload != null) {
            val executor = first as ExecutorService
            val source = TaskCompletionSource<Bitmap>()
            imageDownload.b = executor.submit(TaskCallable(22, imageDownload, source))
            imageDownload.c = source.task
        }
        val context = second as FirebaseMessagingService
        val params = third as DataHolder
        val packageManager = context.packageManager
        val packageName = context.packageName
        var ownMetaData: Bundle? = null
        try {
            // Without GET_META_DATA, metaData would be null and every manifest default would read
            // as missing.
            val applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            if (applicationInfo != null) {
                ownMetaData = applicationInfo.metaData
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.w("FirebaseMessaging", "Couldn't get own application info: $e")
        }
        val metaData: Bundle = ownMetaData ?: Bundle.EMPTY
        // Chooses the channel in this order: the payload's channel if the app has created it, then
        // the manifest default if created, then the fallback channel. If the device is below API
        // 26, or the app targets below 26, channelId ends up null.
        var channelId: String? = params.getString("gcm.n.android_channel_id")
        run resolve@{
            if (Build.VERSION.SDK_INT >= 26) {
                val targetsOreo = try {
                    context.packageManager.getApplicationInfo(context.packageName, 0).targetSdkVersion >= 26
                } catch (e: PackageManager.NameNotFoundException) {
                    false
                }
                if (targetsOreo) {
                    val manager = context.getSystemService(NotificationManager::class.java) as NotificationManager
                    if (!TextUtils.isEmpty(channelId)) {
                        if (manager.getNotificationChannel(channelId) != null) {
                            return@resolve
                        }
                        Log.w("FirebaseMessaging",
                            "Notification Channel requested (" + channelId
                                + ") has not been created by the app. Manifest configuration, or default, value will be used.")
                    }
                    channelId = metaData.getString("com.google.firebase.messaging.default_notification_channel_id")
                    if (!TextUtils.isEmpty(channelId)) {
                        if (manager.getNotificationChannel(channelId) != null) {
                            return@resolve
                        }
                        Log.w("FirebaseMessaging",
                            "Notification Channel set in AndroidManifest.xml has not been created by the app. Default value will be used.")
                    } else {
                        Log.w("FirebaseMessaging",
                            "Missing Default Notification Channel metadata in AndroidManifest. Default value will be used.")
                    }
                    // The fallback channel is created only when ChannelHelper finds none. Its name
                    // comes from the fcm_fallback_notification_channel_label string resource, or
                    // is Misc when that resource is missing.
                    if (ChannelHelper.fallbackChannel(manager) == null) {
                        val identifier = context.resources
                            .getIdentifier("fcm_fallback_notification_channel_label", "string", context.packageName)
                        val channelName: String
                        if (identifier == 0) {
                            Log.e("FirebaseMessaging",
                                "String resource \"fcm_fallback_notification_channel_label\" is not found. Using default string channel name.")
                            channelName = "Misc"
                        } else {
                            channelName = context.getString(identifier)
                        }
                        manager.createNotificationChannel(ChannelHelper.createFallbackChannel(channelName))
                    }
                    channelId = "fcm_fallback_notification_channel"
                    return@resolve
                }
            }
            channelId = null
        }
        val counter = com.google.firebase.messaging.f_2.a
        val appPackageName = context.packageName
        val resources = context.resources
        val appPackageManager = context.packageManager
        val builder = NotificationBuilder(context, channelId)
        // Title, body and ticker are passed through limitLength before use. A body also becomes
        // the big-text style, which the picture style replaces later if the image wait completes.
        val title = params.getLocalizedString(appPackageName, resources, "gcm.n.title")
        if (!TextUtils.isEmpty(title)) {
            builder.contentTitle = NotificationBuilder.limitLength(title)
        }
        val body = params.getLocalizedString(appPackageName, resources, "gcm.n.body")
        if (!TextUtils.isEmpty(body)) {
            builder.contentText = NotificationBuilder.limitLength(body)
            val style = TextStyle(0)
            style.bigText = NotificationBuilder.limitLength(body)
            builder.setStyle(style)
        }
        val iconName = params.getString("gcm.n.icon")
        var iconId = 0
        // Icon lookup order: the payload icon as a drawable, then as a mipmap, then the manifest
        // default icon, then the application icon, and finally sym_def_app_icon. Each candidate is
        // kept only if it is non-zero and f_2.a returns true for it.
        run icon@{
            if (!TextUtils.isEmpty(iconName)) {
                iconId = resources.getIdentifier(iconName, "drawable", appPackageName)
                if (iconId != 0 && com.google.firebase.messaging.f_2.a(resources, iconId)) {
                    return@icon
                }
                iconId = resources.getIdentifier(iconName, "mipmap", appPackageName)
                if (iconId != 0 && com.google.firebase.messaging.f_2.a(resources, iconId)) {
                    return@icon
                }
                Log.w("FirebaseMessaging", "Icon resource $iconName not found. Notification will use default icon.")
            }
            iconId = metaData.getInt("com.google.firebase.messaging.default_notification_icon", 0)
            if (iconId == 0 || !com.google.firebase.messaging.f_2.a(resources, iconId)) {
                try {
                    iconId = appPackageManager.getApplicationInfo(appPackageName, 0).icon
                } catch (e: PackageManager.NameNotFoundException) {
                    Log.w("FirebaseMessaging", "Couldn't get own application info: $e")
                }
            }
            if (iconId == 0 || !com.google.firebase.messaging.f_2.a(resources, iconId)) {
                iconId = android.R.drawable.sym_def_app_icon
            }
        }
        builder.notification.icon = iconId
        // gcm.n.sound2 takes priority over gcm.n.sound. A name that has a raw resource, such as
        // chime, becomes an android.resource URI for raw/chime in this package. The name default,
        // or an unknown name, uses RingtoneManager.getDefaultUri(2), and no name leaves the sound
        // unset.
        var soundName = params.getString("gcm.n.sound2")
        if (TextUtils.isEmpty(soundName)) {
            soundName = params.getString("gcm.n.sound")
        }
        val soundUri: Uri?
        if (TextUtils.isEmpty(soundName)) {
            soundUri = null
        } else if ("default" != soundName && resources.getIdentifier(soundName, "raw", appPackageName) != 0) {
            soundUri = Uri.parse("android.resource://$appPackageName/raw/$soundName")
        } else {
            soundUri = RingtoneManager.getDefaultUri(2)
        }
        if (soundUri != null) {
            builder.setSound(soundUri)
        }
        // Picks the target intent in this order: gcm.n.click_action as an action limited to this
        // package; otherwise gcm.n.link_android, then gcm.n.link, as a VIEW intent; otherwise the
        // package's launch intent. If none of these exists, the notification gets no content
        // intent.
        val clickAction = params.getString("gcm.n.click_action")
        var intent: Intent?
        if (!TextUtils.isEmpty(clickAction)) {
            intent = Intent(clickAction)
            intent.setPackage(appPackageName)
            intent.flags = 268435456
        } else {
            var link = params.getString("gcm.n.link_android")
            if (TextUtils.isEmpty(link)) {
                link = params.getString("gcm.n.link")
            }
            val linkUri: Uri?
            if (!TextUtils.isEmpty(link)) {
                linkUri = Uri.parse(link)
            } else {
                linkUri = null
            }
            if (linkUri != null) {
                intent = Intent("android.intent.action.VIEW")
                intent.setPackage(appPackageName)
                intent.data = linkUri
            } else {
                intent = appPackageManager.getLaunchIntentForPackage(appPackageName)
                if (intent == null) {
                    Log.w("FirebaseMessaging", "No activity found to launch app")
                }
            }
        }
        val contentIntent: PendingIntent?
        if (intent == null) {
            contentIntent = null
        } else {
            // The extras are a copy of the payload with every google.c., gcm.n. and
            // gcm.notification. key removed. Example: keys gcm.n.title and score leave only score
            // on the intent.
            intent.addFlags(67108864)
            val data = params.data as Bundle
            val extras = Bundle(data)
            for (key in data.keySet()) {
                if (!key.startsWith("google.c.") && !key.startsWith("gcm.n.") && !key.startsWith("gcm.notification.")) {
                    continue
                }
                extras.remove(key)
            }
            intent.putExtras(extras)
            if (params.getBoolean("google.c.a.e")) {
                intent.putExtra("gcm.n.analytics_data", params.paramsForAnalyticsIntent())
            }
            // Each PendingIntent gets a fresh request code from the shared counter, so
            // notifications don't replace one another's intents.
            contentIntent = PendingIntent.getActivity(context, counter.incrementAndGet(), intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
        }
        builder.contentIntent = contentIntent
        val deleteIntent: PendingIntent?
        if (!params.getBoolean("google.c.a.e")) {
            deleteIntent = null
        } else {
            val dismissIntent = Intent("com.google.firebase.messaging.NOTIFICATION_DISMISS").putExtras(params.paramsForAnalyticsIntent())
            deleteIntent = PendingIntent.getBroadcast(context, counter.incrementAndGet(),
                Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.packageName)
                    .putExtra("wrapped_intent", dismissIntent), 1140850688)
        }
        if (deleteIntent != null) {
            builder.notification.deleteIntent = deleteIntent
        }
        // A parsable gcm.n.color wins. An unparsable or missing payload color falls through to the
        // manifest default color resource, if one is set and found; otherwise no color is applied.
        val colorString = params.getString("gcm.n.color")
        var color: Int? = null
        var colorParsed = false
        if (!TextUtils.isEmpty(colorString)) {
            try {
                color = Color.parseColor(colorString)
                colorParsed = true
            } catch (e: IllegalArgumentException) {
                Log.w("FirebaseMessaging", "Color is invalid: $colorString. Notification will use default color.")
            }
        }
        if (!colorParsed) {
            val colorResource = metaData.getInt("com.google.firebase.messaging.default_notification_color", 0)
            if (colorResource != 0) {
                try {
                    color = ContextCompat.getColor(context, colorResource)
                } catch (e: Resources.NotFoundException) {
                    Log.w("FirebaseMessaging", "Cannot find the color resource referenced in AndroidManifest.")
                    color = null
                }
            } else {
                color = null
            }
        }
        if (color != null) {
            builder.color = color
        }
        // Flag 16 is set unless gcm.n.sticky is true; when gcm.n.sticky is true it is cleared.
        builder.setFlag(16, !params.getBoolean("gcm.n.sticky"))
        builder.localOnly = params.getBoolean("gcm.n.local_only")
        val ticker = params.getString("gcm.n.ticker")
        if (ticker != null) {
            builder.notification.tickerText = NotificationBuilder.limitLength(ticker)
        }
        // Out-of-range values are logged and dropped, not clamped: priority must be in -2..2,
        // visibility in -1..1, and the count must not be negative. Example: priority 3 leaves the
        // builder's priority untouched.
        var priority: Int? = params.getInteger("gcm.n.notification_priority")
        if (priority != null) {
            if (priority < -2 || priority > 2) {
                Log.w("FirebaseMessaging",
                    "notificationPriority is invalid $priority. Skipping setting notificationPriority.")
                priority = null
            }
        }
        if (priority != null) {
            builder.priority = priority
        }
        var visibility: Int? = params.getInteger("gcm.n.visibility")
        if (visibility != null) {
            if (visibility < -1 || visibility > 1) {
                Log.w("NotificationParams", "visibility is invalid: $visibility. Skipping setting visibility.")
                visibility = null
            }
        }
        if (visibility != null) {
            builder.visibility = visibility
        }
        var notificationCount: Int? = params.getInteger("gcm.n.notification_count")
        if (notificationCount != null) {
            if (notificationCount < 0) {
                Log.w("FirebaseMessaging",
                    "notificationCount is invalid: $notificationCount. Skipping setting notificationCount.")
                notificationCount = null
            }
        }
        if (notificationCount != null) {
            builder.number = notificationCount
        }
        val eventTime = params.getEventTime()
        if (eventTime != null) {
            builder.showWhen = true
            val time: Long = eventTime
            builder.notification.`when` = time
        }
        val vibrateTimings = params.getVibrateTimings()
        if (vibrateTimings != null) {
            builder.notification.vibrate = vibrateTimings
        }
        // lightSettings holds the color, the on time and the off time, in that order. Bit 1 of
        // flags is cleared and then set again only when both times are non-zero, and the other
        // bits are kept. Example: flags 6 with 500 ms on and 1000 ms off becomes 7; with 0 ms off
        // it stays 6.
        val lightSettings = params.getLightSettings()
        if (lightSettings != null) {
            val argb = lightSettings[0]
            val onMs = lightSettings[1]
            val offMs = lightSettings[2]
            val notification = builder.notification
            notification.ledARGB = argb
            notification.ledOnMS = onMs
            notification.ledOffMS = offMs
            notification.flags = (if (onMs != 0 && offMs != 0) 1 else 0) or (1.inv() and notification.flags)
        }
        // Each default_* boolean adds its own bit: sound adds 1, vibrate adds 2 and lights adds 4.
        // Example: sound and lights together give 5.
        var defaults = if (params.getBoolean("gcm.n.default_sound")) 1 else 0
        if (params.getBoolean("gcm.n.default_vibrate_timings")) {
            defaults = defaults or 2
        }
        builder.setDefaults(if (params.getBoolean("gcm.n.default_light_settings")) defaults or 4 else defaults)
        val tag = params.getString("gcm.n.tag")
        // Without a payload tag, each notification gets a tag from the uptime clock, so with the
        // fixed id 0 it doesn't replace an earlier one. A payload tag replaces any earlier
        // notification posted with the same tag.
        val notificationTag = if (TextUtils.isEmpty(tag)) "FCM-Notification:" + SystemClock.uptimeMillis() else tag
        // Waits at most 5 seconds for the image. A failure, timeout or interrupt only drops the
        // picture, and the notification is still posted. A timeout or interrupt also closes the
        // download, and an interrupt is set on the thread again. A null bitmap still applies the
        // picture style, with no picture.
        if (imageDownload != null) {
            try {
                val bitmap = Tasks.await(Preconditions.checkNotNull(imageDownload.c), 5L, TimeUnit.SECONDS) as Bitmap?
                builder.setLargeIcon(bitmap)
                val style = PictureStyle()
                val icon: IconCompat?
                if (bitmap == null) {
                    icon = null
                } else {
                    icon = IconCompat(1)
                    icon.mObj1 = bitmap
                }
                style.picture = icon
                style.largeIcon = null
                style.largeIconSet = true
                builder.setStyle(style)
            } catch (e: ExecutionException) {
                Log.w("FirebaseMessaging", "Failed to download image: " + e.cause)
            } catch (e: InterruptedException) {
                Log.w("FirebaseMessaging", "Interrupted while downloading image, showing notification without it")
                imageDownload.close()
                Thread.currentThread().interrupt()
            } catch (e: TimeoutException) {
                Log.w("FirebaseMessaging", "Failed to download image in time, showing notification without it")
                imageDownload.close()
            }
        }
        if (Log.isLoggable("FirebaseMessaging", 3)) {
            Log.d("FirebaseMessaging", "Showing notification")
        }
        ((second as FirebaseMessagingService).getSystemService("notification") as NotificationManager)
            .notify(notificationTag, 0, builder.build())
        return true
    }

    /**
     * Caches the answer in the low two bits of glyphState: 0 means not checked yet, 1 means no
     * glyph, 2 means a glyph exists, and the 4 bit is kept across updates. Only the first call for
     * a given metadata builds the text from start to end and asks the checker's paint; later calls
     * read the cached bits.
     */
    fun hasGlyph(charSequence: CharSequence, start: Int, end: Int, metadata: EmojiMetadata): Boolean {
        if ((metadata.glyphState and 3) == 0) {
            val checker = third as DefaultGlyphChecker
            val item = metadata.getMetadataItem()
            val offset = item.offset(8)
            if (offset != 0) {
                (item.buffer as ByteBuffer).getShort(offset + item.position)
            }
            val builders = DefaultGlyphChecker.stringBuilder
            // The shared builder from DefaultGlyphChecker.stringBuilder is created on first use
            // and reset to length 0 before each fill.
            if (builders.get() == null) {
                builders.set(StringBuilder())
            }
            val builder = builders.get() as StringBuilder
            builder.setLength(0)
            var index = start
            while (index < end) {
                builder.append(charSequence[index])
                index++
            }
            val paint = checker.textPaint
            val text = builder.toString()
            val hasGlyph = paint.hasGlyph(text)
            val exclusionFlag = metadata.glyphState and 4
            metadata.glyphState = if (hasGlyph) exclusionFlag or 2 else exclusionFlag or 1
        }
        return (metadata.glyphState and 3) == 2
    }

    /**
     * Each tag is inserted in its own transaction, so a failure leaves the earlier tags stored. An
     * empty set writes nothing.
     */
    fun insertTags(id: String, tags: Set<String>) {
        for (tag in tags) {
            val workTag = WorkTag(tag, id)
            val database: WorkDatabase = first as WorkDatabase_Impl
            database.assertNotSuspendingTransaction()
            database.beginTransaction()
            try {
                (second as InsertionAdapter).insert(workTag)
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }
    }

    /**
     * Reads the encrypted value under variablesKey, using {} when nothing is stored, and returns
     * what the handler in third decrypts from it.
     */
    fun loadDataFromCache(): String {
        val stored = StorageHelper.getString(first as Context, second as String, "variablesKey", "{}")
        val data = (third as EncryptionHandler).decrypt(stored)
        com.facebook.internal.e0_2.a("VarCache loaded cache data:\n$data")
        return data
    }

    /**
     * Copies the widget's current behaviours and size into the shared Measure in second, lets the
     * measurer fill it, then writes the measured size and baseline back to the widget. Returns
     * whether the measurer asked for another solver pass. measureStrategy is reset to 0, so the
     * Measure doesn't keep it for the next call.
     */
    fun measure(strategy: Int, widget: Widget, measurer: androidx.constraintlayout.widget.f_2): Boolean {
        val measure = second as Measure
        val behaviors = widget.dimensionBehaviors
        val matchConstraintDefaults = widget.resolvedMatchConstraintDefault
        measure.horizontalBehavior = behaviors[0]
        measure.verticalBehavior = behaviors[1]
        measure.horizontalDimension = widget.getWidth()
        measure.verticalDimension = widget.getHeight()
        measure.measuredNeedsSolverPass = false
        measure.measureStrategy = strategy
        val horizontalMatch = measure.horizontalBehavior == 3
        val verticalMatch = measure.verticalBehavior == 3
        val horizontalUseRatio = horizontalMatch && widget.dimensionRatio > 0.0f
        val verticalUseRatio = verticalMatch && widget.dimensionRatio > 0.0f
        // A dimension with behaviour 3, a positive ratio and a resolved default of 4 reaches the
        // measurer as behaviour 1. Example: ratio 1.5 with horizontal behaviour 3 and default 4 is
        // measured horizontally as 1, while ratio 0 leaves it at 3.
        if (horizontalUseRatio && matchConstraintDefaults[0] == 4) {
            measure.horizontalBehavior = 1
        }
        if (verticalUseRatio && matchConstraintDefaults[1] == 4) {
            measure.verticalBehavior = 1
        }
        measurer.b(widget, measure)
        widget.setWidth(measure.measuredWidth)
        widget.setHeight(measure.measuredHeight)
        widget.hasBaseline = measure.measuredHasBaseline
        widget.setBaselineDistance(measure.measuredBaseline)
        measure.measureStrategy = 0
        return measure.measuredNeedsSolverPass
    }

    /**
     * Only values that are String instances are offered to the condition in third, and each value
     * it accepts is copied into second under the same key.
     */
    fun migrate() {
        val oldPreferences = first as SharedPreferences
        val all = oldPreferences.all
        val editor = (second as SharedPreferences).edit()
        for ((key, value) in all) {
            val valueType: Class<*> = String::class.java
            if (valueType.isInstance(value) && ((third as Condition).invoke(value) as Boolean)) {
                if (valueType == Boolean::class.javaObjectType) {
                    editor.putBoolean(key, value as Boolean)
                    continue
                }
                if (valueType == Int::class.javaObjectType) {
                    editor.putInt(key, value as Int)
                    continue
                }
                if (valueType == Long::class.javaObjectType) {
                    editor.putLong(key, value as Long)
                    continue
                }
                if (valueType == Float::class.javaObjectType) {
                    editor.putFloat(key, value as Float)
                    continue
                }
                if (valueType == String::class.java) {
                    editor.putString(key, value as String)
                    continue
                }
                if (value is Boolean) {
                    editor.putBoolean(key, value)
                } else if (value is Int) {
                    editor.putInt(key, value.toInt())
                } else if (value is Long) {
                    editor.putLong(key, value.toLong())
                } else if (value is Float) {
                    editor.putFloat(key, value.toFloat())
                } else if (value is String) {
                    editor.putString(key, value)
                }
            }
        }
        StorageHelper.persist(editor)
        // The old preferences are cleared only after the editor for the new preferences has been
        // persisted.
        oldPreferences.edit().clear().apply()
    }

    /**
     * Fills the three slots that provide() reads.
     */
    constructor(first: CachedSource, second: TaskExecutor, third: CachedSource, extra: CachedSource) {
        kind = 20
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * Kind 5: the process-wide AppContext.context is used when it is set, and the context argument
     * only when it is null.
     */
    constructor(manager: ConfigManager, context: Context, second: String, third: Hashtable<*, *>) {
        kind = 5
        val appContext = AppContext.context
        first = appContext ?: context
        this.second = second
        this.third = third
    }

    /**
     * Kind 19: third starts as an empty Bundle, and the non-18 transfer branches fill it from the
     * InputData.
     */
    constructor(first: String, second: InputData) {
        kind = 19
        third = Bundle()
        this.first = first
        this.second = second
    }

    /**
     * Kind 28: the context, preference file name and handler that storeDataInCache and
     * loadDataFromCache use.
     */
    constructor(first: Context, second: String, third: EncryptionHandler) {
        kind = 28
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * Kind 12: the context is held only weakly, so getPreferences returns null after it has been
     * collected.
     */
    constructor(context: Context, first: String, second: DeviceInfo) {
        kind = 12
        this.first = first
        this.second = second
        third = WeakReference(context)
    }

    /**
     * Kind 11: the source preferences, target preferences and filter that migrate uses.
     */
    constructor(first: SharedPreferences, second: SharedPreferences, third: Condition) {
        kind = 11
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * Kind 9: keeps the account id and logger taken from the config, not the config itself.
     */
    constructor(first: Context, config: CleverTapInstanceConfig) {
        kind = 9
        this.first = first
        val accountId = config.accountId
        second = accountId
        val logger = config.logger
        third = logger
    }

    constructor(third: ConfigSource, second: EventStore, first: com.google.firebase.messaging.r_2) {
        kind = 27
        this.second = second
        this.first = first
        this.third = third
    }

    constructor(second: CleverTapInstanceConfig, first: CoreState, third: ResponseHandler) {
        kind = 3
        this.second = second
        this.third = third
        this.first = first
    }

    /**
     * Kind 1: first is built from the provider. second is a Handler bound to the constructing
     * thread's Looper, and postDispatchRunnable posts to it.
     */
    constructor(provider: androidx.lifecycle.z_2) {
        kind = 1
        first = androidx.lifecycle.y_2(provider)
        second = Handler()
    }

    /**
     * Kind 0: the database and the insertion adapter that insertTags uses, both bound to the same
     * database.
     */
    constructor(database: WorkDatabase_Impl) {
        kind = 0
        first = database
        second = InsertionAdapter(database, 6)
        third = SharedStatement(database, 20)
    }

    constructor(first: SpanFactory, third: String, second: com.google.firebase.messaging.r_2) {
        kind = 24
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * Kind 4: Bootstrap.initialize runs with the given context during construction.
     */
    constructor(third: EventHandler, second: Context, first: CleverTapInstanceConfig) {
        kind = 4
        this.second = second
        this.first = first
        this.third = third
        Bootstrap.initialize(second)
    }

    /**
     * Kind 7: first is a read-only set of the requested permissions with openid always added.
     * second is a random UUID nonce. third is a verifier of 43 to 128 characters, both ends
     * included, drawn from letters, digits and - . _ ~. require throws IllegalArgumentException if
     * either value fails its check.
     */
    constructor(permissions: List<String>?) {
        kind = 7
        val nonce = UUID.randomUUID().toString()
        // The code verifier is a PKCE secret, so it is drawn from a secure source.
        val random = SecureRandom().asKotlinRandom()
        val length = (43..128).random(random)
        val allowedCharacters = ('a'..'z') + ('A'..'Z') + ('0'..'9') + '-' + '.' + '_' + '~'
        val characters = ArrayList<Char>(length)
        for (i in 0 until length) {
            characters.add(allowedCharacters.random(random))
        }
        val codeVerifier = characters.joinToString("")
        require(nonce.isNotEmpty() && nonce.indexOf(' ') < 0 && MiscUtils.isValidCodeVerifier(codeVerifier))
        val set = if (permissions != null) HashSet(permissions) else HashSet<String>()
        set.add("openid")
        val unmodifiable = Collections.unmodifiableSet(set)
        first = unmodifiable
        second = nonce
        third = codeVerifier
    }


    /**
     * Only kind 26 fills the slots here; any other kind leaves first, second and third unset.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            26 -> {
                val loader = LibraryLoader(27)
                val installer = LibraryInstaller()
                first = HashSet<Any?>()
                second = loader
                third = installer
            }
            else -> {
            }
        }
    }

    /**
     * Kind 22: second is a private lock object for logEvent, and third stays empty until logEvent
     * installs its latch.
     */
    constructor(first: DataHolder) {
        kind = 22
        second = Any()
        this.first = first
    }

    /**
     * Kind 8: the executor in first runs the image download in handleNotification.
     */
    constructor(second: FirebaseMessagingService, third: DataHolder, first: ExecutorService) {
        kind = 8
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * Kind 29: derives sibling paths. Example: settings.json gives settings.json.new as the write
     * target and settings.json.bak as the backup that startWrite restores.
     */
    constructor(first: File) {
        kind = 29
        this.first = first
        second = File(first.path + ".new")
        third = File(first.path + ".bak")
    }

    /**
     * Kind 25: wraps a TypedArray for the get* methods; recycle() must be called when reading is
     * done.
     */
    constructor(first: Context, second: TypedArray) {
        kind = 25
        this.first = first
        this.second = second
    }

    /**
     * Kind 14: third starts as a new TwilightState.
     */
    constructor(first: Context, second: LocationManager) {
        kind = 14
        third = TwilightState()
        this.first = first
        this.second = second
    }

    /**
     * Kind 2: first is an empty list for updateHierarchy, second is one Measure reused by every
     * measure() call, and third is the container that solveLinearSystem lays out.
     */
    constructor(third: WidgetContainer) {
        kind = 2
        first = ArrayList<Any?>()
        second = Measure()
        this.third = third
    }

    constructor(
        second: com.google.firebase.messaging.r_2,
        first: SpanFactory,
        third: DefaultGlyphChecker,
        exclusions: Set<IntArray>
    ) {
        kind = 15
        this.first = first
        this.second = second
        this.third = third
        // The slots are filled before this loop because process() reads its trie from second. Each
        // exclusion is matched with processAll set, so hasGlyph is never consulted, and with a
        // limit of one, so at most one match per exclusion reaches its MarkExclusionCallback.
        if (!exclusions.isEmpty()) {
            for (codePoints in exclusions) {
                val exclusion = String(codePoints, 0, codePoints.size)
                val callback = MarkExclusionCallback()
                callback.exclusion = exclusion
                process(exclusion, 0, exclusion.length, 1, true, callback)
            }
        }
    }

    /**
     * Kind 16: the service names are stored as a set, so duplicates collapse.
     */
    constructor(first: ServiceValue, second: String, serviceNames: ArrayList<String>) {
        kind = 16
        this.first = first
        this.second = second
        third = serviceNames.toSet()
    }

    companion object {
        @JvmField
        var instance: TaggedHolder? = null

        @JvmStatic
        fun obtainStyledAttributes(context: Context, set: AttributeSet?, attrs: IntArray, defStyleAttr: Int): TaggedHolder {
            return TaggedHolder(context, context.obtainStyledAttributes(set, attrs, defStyleAttr, 0))
        }

        /**
         * A target that is a directory is deleted first. Failures in either step are only logged,
         * never thrown.
         */
        @JvmStatic
        fun rename(source: File, target: File) {
            if (target.isDirectory && !target.delete()) {
                Log.e("AtomicFile", "Failed to delete file which is a directory $target")
            }
            if (!source.renameTo(target)) {
                Log.e("AtomicFile", "Failed to rename $source to $target")
            }
        }

        @JvmStatic
        fun handleDeleteKey(editable: Editable, event: KeyEvent, forwardDelete: Boolean): Boolean {
            if (KeyEvent.metaStateHasNoModifiers(event.metaState)) {
                val selectionStart = Selection.getSelectionStart(editable)
                val selectionEnd = Selection.getSelectionEnd(editable)
                if (selectionStart != -1 && selectionEnd != -1 && selectionStart == selectionEnd) {
                    val spans = editable.getSpans(selectionStart, selectionEnd, EmojiSpan::class.java)
                    if (spans != null && spans.isNotEmpty()) {
                        for (span in spans) {
                            val spanStart = editable.getSpanStart(span)
                            val spanEnd = editable.getSpanEnd(span)
                            if (forwardDelete && spanStart == selectionStart || !forwardDelete && spanEnd == selectionStart
                                || selectionStart > spanStart && selectionStart < spanEnd) {
                                editable.delete(spanStart, spanEnd)
                                return true
                            }
                        }
                    }
                }
            }
            return false
        }

        @JvmStatic
        fun triggerKey(campaignId: String): String {
            return "__triggers_$campaignId"
        }

        // Formats the message; the result is discarded.
        @JvmStatic
        fun format(format: String, vararg args: Any?) {
            String.format(Locale.US, format, *args)
        }
    }
}
