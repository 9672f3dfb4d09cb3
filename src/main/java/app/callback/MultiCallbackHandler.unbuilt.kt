package app.callback

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.work.impl.WorkDatabase

import adcache.AdCache
import adload.AdLoadRequest
import adspec.AdLoadListener
import adspec.AdSpec
import adunit.LoadedAd

import analytics.Analytics
import analytics.ConstantValue
import analytics.OffsetValue
import analytics.Value

import app.cache.AppDataManager
import appdata.DeferredValue

import auth.RecaptchaException

import com.welmevel.sup.android.MainActivity
import com.doradogames.conflictnations.worldwar3.R
import com.facebook.g0_2
import com.facebook.r_2
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.recaptcha.RecaptchaAction
import com.google.android.recaptcha.RecaptchaTasksClient

import contextual.ContextComponent

import crash.ReportController

import encoders.JsonEncoderConfig
import encoders.JsonEncoderContext

import frames.FrameMetricsListener

import hooks.Hook

import inject.ContextHolder
import inject.Provider

import insets.InsetsListener
import insets.WindowInsetsCompat

import lang.LazyFactory
import lang.UnexpectedBranchException

import menu.MenuBuilder
import menu.MenuPresenterCallback
import menu.SubMenuBuilder

import metrics.FrameMetricsState

import migration.SchemaMigration

import app.persistence.PreferenceStore

import settings.AppSettings

import sheet.InsetsCallback
import sheet.SheetDialog

import statecell.StateCell
import statecell.StateCells

import status.FinalStatus
import status.InitialStatus
import status.RankedStatus
import status.ResettableStatus
import status.Status

import text.TextViewHelper

import util.StringUtils

import widget.ActionMenuPresenter
import widget.MenuItemCallback
import widget.PopupCallback
import widget.ViewCallback

import org.chromium.net.c_2

import java.io.IOException
import java.io.StringWriter
import java.lang.ref.WeakReference
import java.nio.channels.FileChannel
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Objects
import java.util.TreeMap
import java.util.concurrent.CountDownLatch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Each method casts target to the type it needs. Calling a method whose type does not match the
 * constructed target throws ClassCastException.
 */
class MultiCallbackHandler(val target:Any):OnSuccessListener<Any?>,OnFailureListener,OnCanceledListener,Continuation<Any?, Any?>,MenuItemCallback,PopupCallback,Provider,AdLoadListener,InsetsListener,Hook,SuccessContinuation<Any?, Any?>,MenuPresenterCallback,ViewCallback,c_2 {
    companion object {
        /**
         * Volatile makes a newly assigned instance visible to other threads.
         */
        @Volatile var instance:MultiCallbackHandler? = null
        }
    }

    override fun onCloseMenu(menu: MenuBuilder?, allMenusAreClosing: Boolean) {
        // Closing a submenu closes the whole root menu before the presenter's callback is told.
        if (menu is SubMenuBuilder) {
            menu
                .mParentMenu
                .getRootMenu()
                .close(false)
        }
        val callback = (target as ActionMenuPresenter).mCallback
        callback?.onCloseMenu(menu, allMenusAreClosing)
    }

    fun addMigrations( vararg migrations: SchemaMigration) {
        for (migration in migrations) {
            val start: Int = migration.startVersion
            val end: Int = migration.endVersion
            // Migrations are grouped by start version, then kept sorted by end version. For
            // example, 1→2 and 1→3 are stored as {1: {2, 3}}. A second migration with the same
            // start and end replaces the first, with a warning.
            var targetMap: TreeMap<Int, SchemaMigration>
            val migrations = target as LinkedHashMap<Int, TreeMap<Int, SchemaMigration>>
            if (migrations[start] == null) {
                targetMap = TreeMap<Int, SchemaMigration>()
                migrations[start] = targetMap
            }
             else {
                 targetMap = migrations[start]!!
             }
            if (targetMap.containsKey(end)) {
                Log.w(
                    "ROOM",
                    "Overriding migration " + targetMap[end] + " with " + migration
                )
            }
            targetMap.put(end, migration)
        }
    }

    @Throws(IOException::class)
    override fun c(): FileChannel {
        val pfd = target as ParcelFileDescriptor
        // A size of -1 means the descriptor is not a regular file. It is closed before throwing so
        // it does not leak.
        if (pfd.statSize == -1L) {
            pfd.close()
            throw IllegalArgumentException("Not a file: $pfd")
        } else {
            val ais = ParcelFileDescriptor.AutoCloseInputStream(pfd)

            // The channel comes from a stream that owns the descriptor, so closing the stream
            // closes the descriptor.
            return ais.channel
        }
    }

    fun withOffset(value: Value):Value {
        return if (value is ConstantValue) {
            value
        } else OffsetValue(-(target as Analytics).offset(), value)

    }

    fun storeErrorLog(message:String, error:Exception?) {
        val h = target as com.facebook.a_2
        android.support.v4.media.session.a_2.l("Helpshift_Migrator", message, error)
        try {
            // The error text stays empty unless both a_2.a and the error are non-null.
            var errorString = ""
            if (android.support.v4.media.session.a_2.a != null && error != null) {
                val stackTrace = Log.getStackTraceString(error)
                errorString = error.message.toString() + " \n " + stackTrace
            }
            val jsonString = h.a("error_logs")
            // An empty stored value starts a new array. Otherwise the new entry is appended to the
            // existing log list.
            val array =
                if (StringUtils.isEmpty(jsonString)) JSONArray() else JSONArray(jsonString)
            val `object` = JSONObject()
            `object`.put("timestamp", System.currentTimeMillis())
            `object`.put("message", message)
            `object`.put("error", errorString)
            array.put(`object`)
            h.b("error_logs", array.toString())
        } catch (e: java.lang.Exception) {
            android.support.v4.media.session.a_2.l(
                "Helpshift_mgrtLog",
                "Error setting error logs in prefs",
                e
            )
        }
    }

    override fun onApplyWindowInsets(v: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val dialog = this.target as SheetDialog
        // The previous insets callback is removed first, so each insets change leaves only one
        // callback registered on the behavior.
        val previous = dialog.insetsCallback
        if (previous != null) {
            dialog.behavior.Y.remove(previous)
        }
        val callback = InsetsCallback(dialog.container, windowInsets)
        dialog.insetsCallback = callback
        callback.setWindow(dialog.window)
        val bottomSheetBehavior = dialog.behavior
        val bottomSheetCallback = dialog.insetsCallback
        val callbacks = bottomSheetBehavior.Y
        // Guards against adding the same callback twice.
        if (!callbacks.contains(bottomSheetCallback)) {
            callbacks.add(bottomSheetCallback)
        }
        return windowInsets
    }

    override fun onOpenSubMenu( menu: MenuBuilder):Boolean {
        val presenter = target as ActionMenuPresenter
        // The presenter's own menu is not forwarded; without a callback the result is false.
        if (menu === presenter.mMenu) {
            return false
        }
        val callback = presenter.mCallback
        return callback?.onOpenSubMenu(menu)?:false
    }

    override fun get():Any? {
        return ContextComponent((target as ContextHolder).context as Context)
    }

    fun toJson(anObject:Any?):String {
        val writer = StringWriter()
        try {
            val config = target as JsonEncoderConfig
            val jsonWriter = JsonEncoderContext(
                writer, config.objectEncoders, config.valueEncoders, config.fallbackEncoder,
                config.ignoreNullValues
            )
            jsonWriter.add(anObject)
            jsonWriter.finish()
            jsonWriter.jsonWriter.flush()
        } catch (e: IOException) {
            // ignored; whatever was written so far is returned
        }
        return writer.toString()
    }

    fun getState():Status {
        return ((target as StateCell).value as Status)
    }


    fun logEvent( bundleValues:Bundle,  eventName:String) {
        // reads the SDK holder before checking whether logging is enabled
        r_2.a
        if (g0_2.c()) (target as com.facebook.appevents.k).g(
            bundleValues,
            eventName
        )
    }

    fun removeFrameListener( activity: Activity) {
        val reference = target as FrameMetricsState
        val _this = reference.activities as ArrayList<Any?>
        // Drop the weak reference that points at this activity
        for (i in _this) {
            val next = i as WeakReference<*>
            if (next.get() === activity) {
                _this.remove(next)
                // The break is required. Removing from the list and then continuing the for-each
                // would throw ConcurrentModificationException. Only the first reference to this
                // activity is removed.
                break
            }
        }

        // Unregister the frame metrics listener from the activity's window
        val window = activity.window
        val listener = reference.listener as FrameMetricsListener
        window.removeOnFrameMetricsAvailableListener(listener)
    }

    override fun onAdLoaded() {
        val _this =  target as AdLoadRequest
        (_this.cache as AdCache)
            .loadedAds
            .put((_this.spec as AdSpec).key, _this.ad as LoadedAd)
    }

    /**
     * Cancel, failure and success all count down, so a waiter on the latch is released whatever
     * the outcome.
     */
    override fun onCanceled() {
        (target as CountDownLatch).countDown()
    }

    override fun onFailure(e1:Exception) {
        (target as CountDownLatch).countDown()
    }

    override fun onSuccess(o: Any?) {
        (target as CountDownLatch).countDown()
    }

    fun setState( newState: Status) {
        val _this = target as StateCell
        var oldValue: Any? = null
        var next: Status = newState
        // A continue inside this do-while jumps straight to the compareAndSet check. When the
        // current status is final, or ranked at least as high as the new one, next still holds the
        // old value. The compare-and-set then writes it back unchanged and the loop ends, so the
        // update is dropped.
        do {
            oldValue = _this.value
            next = oldValue as Status
            // resettable and initial states are always replaced, ranked ones only by a higher rank
            if (next !is ResettableStatus && next != InitialStatus.instance) {
                if (next !is RankedStatus) {
                    // Only resettable, initial, ranked and final statuses are expected here; any
                    // other type throws.
                    if (next !is FinalStatus) throw UnexpectedBranchException(0)
                    continue
                }
                if (newState.rank <= next.rank) continue
            }
            next = newState
        } while (!_this.compareAndSet(oldValue, next))
    }

    override fun then(task: Task<Any?>): Any? {
        val action = target as RecaptchaAction
        if (task.isSuccessful()) {
            val recaptchaTasksClient = task.getResult() as RecaptchaTasksClient
            return recaptchaTasksClient.executeTask(action)
        }
        // A task that did not succeed is expected to carry an exception.
        val error = Preconditions.checkNotNull(task.exception)
        // Recaptcha config failures are turned into a successful task so the chain continues; any
        // other error is passed on as a failed task.
        return if (error is RecaptchaException) {
            if (Log.isLoggable("RecaptchaHandler", Log.INFO)) {
                Log.i("RecaptchaHandler", "Ignoring error related to fetching recaptcha config - " + error.message)
            }
            Tasks.forResult("")
        } else {
            Tasks.forException<Any?>(error)
        }
    }

    override fun then(result: Any?): Task<Any?> {
        val settings = result as AppSettings?
        val reportsManager = target as PreferenceStore
        // Null settings end the chain successfully without sending cached reports.
        if (settings == null) {
            Log.w(
                "FirebaseCrashlytics",
                "Received null app settings at app startup. Cannot send cached reports", null
            )
            return Tasks.forResult(null)
        }
        val _this = reportsManager.owner as ReportController

        // Preparation runs before sending. trySetResult marks completion and does nothing if a
        // result was already set.
        ReportController.prepare(_this)
        _this.reportSender.send(null, _this.worker.executor)
        _this.reportTask.trySetResult(null)
        return Tasks.forResult(null)
    }

    constructor(h0: AppDataManager, action: RecaptchaAction) : this(action) {
        // h0 is only checked for null and is not stored.
        Objects.requireNonNull(h0)
    }

    constructor(loggerImpl: com.facebook.appevents.k) : this(loggerImpl as Any)

    /**
     * Creates the logger wrapper for the given context.
     * @param context
     */
    constructor(context: Context) : this(com.facebook.appevents.k(context, null))

    constructor(workDatabase: WorkDatabase) : this(workDatabase as Any)

    /**
     * Picks the target for the given kind; any unlisted kind gets an empty HashSet. Kind 11 uses a
     * count of 1, so one callback releases the latch.
     */
    constructor(kind: Int) : this(
        when (kind) {
            4 -> StateCells.create(InitialStatus.instance)
            9 -> LinkedHashMap<Any?, Any?>()
            11 -> CountDownLatch(1)
            12 -> FrameMetricsState(1)
            19 -> LazyFactory.create(DeferredValue(9))
            else -> HashSet<Any?>()
        }
    )

    constructor(textView: TextView) : this(TextViewHelper(textView))
}
