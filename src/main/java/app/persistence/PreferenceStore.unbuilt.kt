/*
 * Serves as one multipurpose object whose behaviour depends on which constructor built it: each
 * constructor sets a kind number and fills two untyped slots, first and second, and every method
 * casts those slots to the types it expects. Methods group by the slots they read. The preference
 * getters and setters use a key-value store in first, and the synchronized token methods guard a
 * registry with a lock object in second. The identity methods use an IdentitySet chosen at
 * construction, and the Crashlytics and install-referrer callbacks read a controller or manager
 * from second. Calling a method on an instance built for another purpose fails with a
 * ClassCastException or NullPointerException, so each instance must only reach the callers its
 * constructor prepared it for.
 */
package app.persistence

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import android.view.Choreographer

import androidx.work.impl.WorkDatabase

import analytics.ConnectivityObserver
import analytics.Defaults
import analytics.LifecycleManager
import analytics.StorageHelper
import analytics.Utils

import cache.CacheEntry
import cache.ClassMap
import cache.ConnectivityMonitor
import cache.EntryFactory
import cache.TypeCache

import callbacks.ChainedCallback

import codec.Codec

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.welmevel.sup.android.AppLogger
import com.welmevel.sup.android.MainActivity
import com.clevertap.android.sdk.CleverTapInstanceConfig
import com.clevertap.android.sdk.InAppNotificationActivity
import com.facebook.internal.b0_2
import com.facebook.internal.e0_2
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.p_2
import com.google.firebase.messaging.r_2

import common.Callback
import common.Results

import crash.CrashController

import dbutils.QueryUtils

import env.Environment

import handlers.TaskHandler

import identity.IdentityRepo
import identity.IdentitySet

import java.io.File
import java.lang.ref.WeakReference
import java.util.regex.Pattern

import app.bridge.DispatchCallable

import keys.CacheKey

import listeners.PushListener

import logging.StringBuilderHelper

import org.json.JSONArray
import org.json.JSONObject

import provider.LazySupplier
import provider.Supplier

import registry.Binding
import registry.Component
import registry.Factory
import registry.SessionEntry
import registry.SessionRegistry

import spans.SpanFactory

import sql.SqlQuery

import storage.IdentityKeyStore

import strings.StringUtils

import tasks.FileCleaner
import tasks.TaskRunner

import text.GlyphInfo
import text.GlyphSpan
import text.SpanBuilder
import text.SpanCallback

import tokens.TokenRegistry

import types.TypeUtils

import validation.ValidationError
import validation.ValidationStack

import work.Token

/**
 * Implements many unrelated callback interfaces at once; only kind, first and second carry state,
 * and get() and toString() are the only members that branch on kind.
 */
class PreferenceStore : ConnectivityObserver, SpanCallback, Factory, Supplier, SuccessContinuation<Any?, Any?>, TypeCache, InstallReferrerStateListener, IdentityRepo
{

    // For kind 8, keeps only registry entries whose name is in the list in second and picks the
    // highest version per name; for example entries (a,1), (a,3) and (b,2) with list [a] give {a
    // -> (a,3)}. An absent name counts as version -1, so the first matching entry with a version
    // of 0 or more is always stored. Any other kind builds a Binding from the supplied component
    // and a fresh LazySupplier over the environment.
    override fun get(): Any {
        when (kind) {
            8 -> {
                val sessionRegistry = (first as SessionRegistry)
                val list = second as List<*>
                val hashMap = HashMap<String, SessionEntry>()
                for (entry in sessionRegistry.entries.values as Collection<SessionEntry>) {
                    val name = entry.info.name
                    if (list.contains(name)) {
                        val sessionEntry: SessionEntry? = hashMap[name]
                        if ((sessionEntry?.version ?: -1) < entry.version) {
                            hashMap[name] = entry
                        }
                    }
                }
                return hashMap
            }
            else -> {
                val component = (first as LazySupplier).get()
                val environment = second as Environment
                val callback = Callback(environment, 28)
                val supplier = LazySupplier(callback)
                return Binding(component as Component, supplier)
            }
        }
    }

    override fun onChanged() {
        val request = first as p_2
        val boolean = request.a
        var activity = second as Activity
        val holder = request.b as TaggedHolder

        // An activity that already is the in-app notification screen is told directly, so no
        // second copy of it is launched.
        if (activity is InAppNotificationActivity) {
            activity.K(boolean)
            return
        }

        val config = holder.config as CleverTapInstanceConfig
        InAppNotificationActivity.u
        if (activity.javaClass != InAppNotificationActivity::class.java) {
            // Otherwise a new InAppNotificationActivity is started with the holder's config and
            // asked to show the push permission prompt, passing the flag read from the request on
            // as shouldShowFallbackSettings.
            val intent = Intent(activity, InAppNotificationActivity::class.java)
            intent.putExtra("config", config)
            intent.putExtra("displayPushPermissionPrompt", true)
            intent.putExtra("shouldShowFallbackSettings", boolean)
            activity.startActivity(intent)
        }
    }

    // Returns the set picked by the identity constructor; null on instances built another way.
    override fun identitySet(): IdentitySet? = first as IdentitySet?

    override fun handle(charSequence: CharSequence, start: Int, end: Int, info: GlyphInfo): Boolean {
        // Glyphs whose info has flag bit 4 set are accepted without getting a span.
        if ((info.flags and 4) > 0) { return true }
        // The SpanBuilder is made lazily on the first span, so text that never needs one is left
        // untouched; Spannable input is wrapped as it is and other text is copied into a
        // SpannableString.
        if (first == null) {
            first = SpanBuilder(if (charSequence is Spannable) charSequence else SpannableString(charSequence))
        }
        (second as SpanFactory)
        // With SPAN_EXCLUSIVE_EXCLUSIVE, text inserted at either edge stays outside the span.
        val span = GlyphSpan(info)
        (first as SpanBuilder).setSpan(span, start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return true
    }

    // Each class in the ClassMap has a monitor holding a reference to its cached entry; when that
    // reference is empty, the entry is rebuilt through getOrCreate with an EntryFactory for this
    // key.
    override fun lookup(key: CacheKey): Codec {
        val classMap = second as ClassMap
        val type = TypeUtils.javaClassOf(key)
        val monitor = classMap.get(type) as ConnectivityMonitor
        val cached = monitor.reference.get()
        return ((cached ?: monitor.getOrCreate(EntryFactory(this, key))) as CacheEntry).value
    }

    // All four token methods lock on the object in second, so registry reads and removals never
    // interleave; the TokenRegistry constructor sets second to a plain lock object, and an
    // instance with second null fails at the !!.
    fun contains(id: WorkId): Boolean {
        synchronized(second!!) {
            return (first as TokenRegistry).entries.containsKey(id)
        }
    }

    // Missing, empty or unparsable stored text all give an empty JSONArray; parse errors are
    // logged rather than thrown.
    fun getBreadcrumbs(): JSONArray {
        try {
            val s = (first as com.facebook.a_2).a("breadcrumbs")
            if (!StringUtils.isEmpty(s)) { return JSONArray(s) }
        } catch (e: Exception) {
            StringBuilderHelper.logError("hsPerStore", "Error Getting BreadCrumbs", e)
        }
        return JSONArray()
    }

    // Null until handle() has set at least one span.
    override fun getResult(): Any? = first as SpanBuilder?

    fun getPushToken() = (first as com.facebook.a_2).a("current_push_token")

    fun getDomain() = (first as com.facebook.a_2).a("domain")

    // Returns an empty array instead of failing, as getBreadcrumbs does; setFailedAnalyticsEvents
    // writes the array back under the same key as a string.
    fun getFailedAnalyticsEvents(): JSONArray {
        try {
            val s = (first as com.facebook.a_2).a("failed_analytics_events")
            if (StringUtils.isEmpty(s)) { return JSONArray() }
            return JSONArray(s)
        } catch (e: Exception) {
            StringBuilderHelper.logError("hsPerStore", "Error getting failed events", e)
            return JSONArray()
        }
    }

    fun getHost() = (first as com.facebook.a_2).a("host")

    // A missing key reads as 0.
    fun getInt(s: String) = (first as com.facebook.a_2).a.getInt(s, 0)

    // Returns null both when no row has this key and when its long_value is NULL.
    fun getLongValue(key: String): Long? {
        val acquire = SqlQuery.acquire(1, "SELECT long_value FROM Preference where `key`=?")
        acquire.bindString(1, key)
        val db = first as WorkDatabase
        db.b()

        // The cursor is closed and the query released in finally, even if reading the row throws.
        val query = QueryUtils.query(db, acquire)
        return try {
            if (query.moveToFirst() && !query.isNull(0)) query.getLong(0) else null
        } finally { query.close() ; acquire.release() }
    }

    // c() runs before the insert, p() only after the insert succeeds, and k() always in finally,
    // so a failed insert skips p() but still reaches k().
    fun insertPreference(preference: Preference) {
        val db = first as WorkDatabase
        db.b()
        db.c()
        try {
            (second as WorkSpecCache).insert(preference)
            db.p()
        } finally {
            db.k()
        }
    }

    fun putInt(i: Int, s: String) {
        val edit = (first as com.facebook.a_2).a.edit()
        edit.putInt(s, i)
        // If the first commit reports failure, it is tried once more and that second result is
        // ignored.
        if (!edit.commit()) { edit.commit() }
    }

    // A retry is queued on the io executor only while referrer data has not been sent, so
    // disconnects after a successful send do nothing.
    override fun onInstallReferrerServiceDisconnected() {
        val manager = second as LifecycleManager
        if (!manager.state.referrerDataSent) {
            val task = manager.executors.io()
            task.execute("RetryInstallReferrer", DispatchCallable(this, 3))
        }
    }

    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        val client = first as InstallReferrerClient
        val manager = second as LifecycleManager
        val config = manager.config

        // Codes follow InstallReferrerClient.InstallReferrerResponse: 0 is OK, 1 is service
        // unavailable and 2 is feature not supported; any other code is ignored.
        when (responseCode) {
            0 -> {
                val runner = manager.executors.io()
                // Registers a TaskHandler listener on the runner, then queues the referrer read
                // itself.
                runner.addListener(TaskHandler(17, this, client))
                runner.execute("ActivityLifeCycleManager#getInstallReferrer", b0_2(9, this, client))
            }
            1 -> {
                config.c()
                e0_2.e(config.a, "Install Referrer data not set, connection to Play Store unavailable")
            }
            2 -> {
                config.c()
                e0_2.e(config.a, "Install Referrer data not set, API not supported by Play Store on device")
            }
        }
    }

    fun putString(s: String, v: String) {
        (first as com.facebook.a_2).b(s, v)
    }

    fun forWorkSpec(workSpecId: String): List<*> {
        synchronized(second!!) {
            return (first as TokenRegistry).forWorkSpec(workSpecId)
        }
    }

    fun findById(id: WorkId): Token? {
        synchronized(second!!) {
            return (first as TokenRegistry).findById(id)
        }
    }

    fun setFailedAnalyticsEvents(jSONArray: JSONArray) { putString("failed_analytics_events", jSONArray.toString()) }

    fun takeById(id: WorkId): Token? {
        synchronized(second!!) {
            return (first as TokenRegistry).takeById(id)
        }
    }

    // The Boolean decides what happens to cached crash reports: false deletes them, and true
    // releases the data collection wait and sends them.
    override fun then(o: Any?): Task<Any?> {
        val send = o as Boolean
        val controller = second as CrashController
        if (!send) {
            if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
                Log.v("FirebaseCrashlytics", "Deleting cached crash reports...", null)
            }

            // Deletes report files matching reportFilter, then empties the reports, priority and
            // native directories, and completes unsentReportsTask so waiters are released.
            val fileStore = controller.fileStore
            val files = (fileStore.filesDir as File).listFiles(CrashController.reportFilter)
            for (file in TaskRunner.asList(files) as List<File>) { file.delete() }

            val runner = (controller.reportManager.persistence as FileCleaner).fileStore
            FileCleaner.deleteAll(TaskRunner.asList((runner.reportsDir as File).listFiles()))
            FileCleaner.deleteAll(TaskRunner.asList((runner.priorityDir as File).listFiles()))
            FileCleaner.deleteAll(TaskRunner.asList((runner.nativeDir as File).listFiles()))
            controller.unsentReportsTask.trySetResult(null)
            return Tasks.forResult<Any?>(null)
        }

        if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
            Log.d("FirebaseCrashlytics", "Sending cached crash reports...", null)
        }

        val enabled = send
        // Completing the arbiter's pending task unblocks work waiting on data collection before
        // the task in first is chained on the worker executor through ChainedCallback.
        val arbiter = controller.dataCollection
        if (!enabled) {
            throw IllegalStateException("An invalid data collection token was used.")
        }
        (arbiter.pendingTask as TaskCompletionSource<Any?>).trySetResult(null)
        val tmp = first as Task<*>
        return tmp.onSuccessTask(controller.worker.executor, ChainedCallback(this))
    }

    // For kind 19, splices the header in front of the items by dropping the array's opening
    // bracket; header {"a":1} and items [2,3] give [{"a":1},2,3].
    override fun toString(): String {
        when (kind) {
            19 -> {
                val jsonObject = first as JSONObject?
                val jsonArray = second as JSONArray
                val sb = java.lang.StringBuilder()
                sb.append("[").append(jsonObject.toString()).append(",")
                return sb.append(jsonArray.toString().substring(1)).toString()
            }
        }
        return super.toString()
    }

    constructor(first: Any?, second: Any?, z: Boolean, kind: Int) {
        this.kind = kind
        this.first = second
        this.second = first
    }

    constructor(items: JSONArray, header: JSONObject) {
        kind = 19
        this.first = header
        this.second = items
    }

    // The second slot becomes "inApp:" followed by the account id.
    constructor(ctPreference: CtPreference, accountId: String) {
        kind = 14
        this.first = ctPreference
        this.second = if (accountId != null) "inApp:" + accountId else "inApp"
    }

    // The listener is held through a WeakReference, so this object does not keep it alive.
    constructor(listener: PushListener, callback: r_2) {
        kind = 20
        this.first = WeakReference(listener)
        this.second = callback
    }

    // Picks the active identity keys: stored keys split on commas win over config keys, which win
    // over Defaults.identityKeys. When both stored and config sets are non-empty but differ,
    // PROFILE_IDENTIFIERS_MISMATCH is pushed on the validation stack and the stored set is still
    // used; for example stored Email and config Phone push the error and activate Email.
    constructor(clevertapInstanceConfig: CleverTapInstanceConfig, service: IdentityKeyStore, failureFragment: ValidationStack) {
        kind = 17
        this.second = clevertapInstanceConfig
        val value = service.loadIdentityKeys()
        val profileIdentityName = IdentitySet(Pattern.compile(",").split(value))
        clevertapInstanceConfig.e("ON_USER_LOGIN", "ConfigurableIdentityRepo" + "PrefIdentitySet [$profileIdentityName]")

        val configIdentitySet = clevertapInstanceConfig.t
        val clevertapIdentityName = IdentitySet(configIdentitySet)
        clevertapInstanceConfig.e("ON_USER_LOGIN", "ConfigurableIdentityRepo" + "ConfigIdentitySet [$clevertapIdentityName]")

        if (profileIdentityName.keys.isNotEmpty() && clevertapIdentityName.keys.isNotEmpty() && profileIdentityName != clevertapIdentityName) {
            failureFragment.push( Results.of(ValidationError.PROFILE_IDENTIFIERS_MISMATCH) )
            clevertapInstanceConfig.e("ON_USER_LOGIN", "ConfigurableIdentityRepo" + "pushing error due to mismatch [Pref:$profileIdentityName], [Config:$clevertapIdentityName]")
        } else { clevertapInstanceConfig.e("ON_USER_LOGIN", "ConfigurableIdentityRepo" + "No error found while comparing [Pref:$profileIdentityName], [Config:$clevertapIdentityName]") }

        if (profileIdentityName.keys.isNotEmpty()) {
            this.first = profileIdentityName as Any
            clevertapInstanceConfig.e("ON_USER_LOGIN", "ConfigurableIdentityRepo" + "Identity Set activated from Pref[${(first as IdentitySet).toString()}]")
        } else if (clevertapIdentityName.keys.isNotEmpty()) {
            this.first = clevertapIdentityName as Any
            clevertapInstanceConfig.e("ON_USER_LOGIN", "ConfigurableIdentityRepo" + "Identity Set activated from Config[${(first as IdentitySet).toString()}]")
        } else {
            this.first = IdentitySet(Defaults.identityKeys) as Any
            clevertapInstanceConfig.e("ON_USER_LOGIN", "ConfigurableIdentityRepo" + "Identity Set activated from Default[${(first as IdentitySet).toString()}]")
        }
        // When nothing was stored, the chosen set is saved under SP_KEY_PROFILE_IDENTITIES so
        // later constructions read it back as the stored set.
        if (profileIdentityName.keys.isEmpty()) {
            val identityKeys = (first as IdentitySet).toString()
            StorageHelper.putString( service.context as Context, (service.config as CleverTapInstanceConfig).a, "SP_KEY_PROFILE_IDENTITIES", identityKeys)
            val storeConfig = service.config as CleverTapInstanceConfig
            storeConfig.e("ON_USER_LOGIN", "saveIdentityKeysForAccount:$identityKeys")
            clevertapInstanceConfig.e("ON_USER_LOGIN", "ConfigurableIdentityRepo" + "Saving Identity Keys in Pref[$identityKeys]")
        }
    }

    // Checks the key against the set chosen at construction and logs the answer.
    override fun isIdentity(s: String): Boolean {
        val value = Utils.contains((first as IdentitySet).keys, s)
        val config = second as CleverTapInstanceConfig
        config.e("ON_USER_LOGIN", "ConfigurableIdentityRepoisIdentity [Key: $s , Value: $value]")
        return value
    }

    // The WorkSpecCache in second does the insert for insertPreference, while the database in
    // first serves getLongValue and the calls around the insert.
    constructor(db: WorkDatabase) {
        kind = 0
        first = db
        second = WorkSpecCache(db)
    }


    // Starts with an empty ClassMap for lookup to fill.
    constructor(compute: Function1<*, *>) {
        kind = 15
        this.first = compute
        second = ClassMap()
    }

    constructor(store: com.facebook.a_2) {
        kind = 13
        this.first = store
    }

    constructor(delegate: TokenRegistry) {
        kind = 18
        this.first = delegate
        this.second = Any()
    }

    // Copies two parallel lists into an IntArray and a FloatArray sized by the first list; value
    // must hold at least that many items or get throws.
    constructor(fraction: ArrayList<Int>, value: ArrayList<Float>) {
        kind = 7
        val count = fraction.size
        this.first = IntArray(count)
        this.second = FloatArray(count)
        for (i in 0 until count) {
            (this.first as IntArray)[i] = fraction.get(i)
            (this.second as FloatArray)[i] = value.get(i)
        }
    }

    // Pairs the two indices with 0.0 and 1.0.
    constructor(startIndex: Int, endIndex: Int) {
        kind = 7
        this.first = intArrayOf(startIndex, endIndex)
        this.second = floatArrayOf(0.0f, 1.0f)
    }

    // Kind 12 leaves both slots null; any other kind captures the Choreographer and Looper of the
    // constructing thread, so it must run on a thread with a Looper, since
    // Choreographer.getInstance() throws otherwise.
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            12 -> {}
            else -> {
                this.first = Choreographer.getInstance()
                this.second = Looper.myLooper()
            }
        }
    }

    // Pairs the three indices with 0.0, 0.5 and 1.0.
    constructor(startIndex: Int, endIndex: Int, insertIndex: Int) {
        kind = 7
        this.first = intArrayOf(startIndex, endIndex, insertIndex)
        this.second = floatArrayOf(0.0f, 0.5f, 1.0f)
    }
}
