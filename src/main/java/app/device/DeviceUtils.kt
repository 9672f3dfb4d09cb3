/*
 * Lets one class play many unrelated roles: the `variant` field names the role, and the untyped
 * slots `first` and `second` hold that role's collaborators, filled by the matching constructor.
 * Each method casts those slots to the types it needs, so a method only works on an instance built
 * by the constructor meant for it; on any other it fails with a ClassCastException. The roles
 * include device and app queries through a Context, JSON file read, write and delete under the app
 * files directory, stack-trace trimming, a per-class codec cache, lookup of transport backend
 * factories from service metadata, window-inset handling for a bottom sheet, task-completion
 * callbacks, a session status check and routing of analytics events. Instance state is mostly
 * fixed at construction; `getBackendFactory` is the one method that replaces a slot, caching its
 * parsed map in `first`. File writes and deletes in every instance share one lock on the class
 * object.
 */
package app.device

import analytics.AnalyticsEventReceiver
import analytics.DefaultEventReceiver

import android.app.LocaleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BaseBundle
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.LocaleList
import android.os.StatFs
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.fragment.app.FragmentActivity

import cache.CacheEntry
import cache.CodecCache

import codec.Codec

import com.welmevel.sup.android.SocialLoginSettings
import com.clevertap.android.sdk.CleverTapInstanceConfig
import com.facebook.a_2
import com.facebook.internal.e0_2
import com.google.android.datatransport.cct.CctBackendFactory
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery
import com.google.android.gms.internal.firebase_auth_api.zzaer
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.auth.internal.RecaptchaActivity

import common.InternalEventReceiver
import common.KeyUtils
import common.SettingsStore
import common.ValueHolder

import components.DependencyPair
import components.PrimaryDependency
import components.SecondaryDependency

import db.DatabaseHelper

import editing.EditTextWatcher
import editing.WatcherEditableFactory

import geometry.EdgeInsets

import handlers.EventHandler

import helpers.DefaultFactory

import id.ObjectFactory
import id.ObjectSource

import insets.InsetsListener
import insets.WindowInsetsWrapper

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Writer
import java.lang.reflect.InvocationTargetException
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import layout.InitialPadding

import logging.LogUtils

import math.FieldPolynomial
import math.FiniteField

import org.json.JSONObject

import packs.SessionCallable
import packs.SessionEntry
import packs.SessionException
import packs.SessionRegistry
import packs.StatusUtils

import permissions.PermissionHelper

import prompts.PermissionRequest

import providers.ObjectProvider

import reflection.TypeKey

import stacktrace.FallbackTrimmer

import storage.StorageInfo

import strings.StringUtils

import supply.Supplier

import tabs.TabIntentBuilder

import tracking.PendingTaskTracker

import trimming.StackTraceTrimmer

import types.TypeUtils

/**
 * Implements several callback interfaces at once; which overrides are meaningful depends on
 * `variant`, except `onComplete` and `toString`, which branch on it themselves.
 */
class DeviceUtils : OnCompleteListener<Any>, ObjectFactory, SessionCallable, CodecCache, PermissionRequest,
    InsetsListener, StackTraceTrimmer {

    /** Selects which of the behaviours of this class an instance provides. */
    @JvmField
    val variant: Int

    /**
     * Primary collaborator of the current role, for example the registry in `call`, the database
     * helper in `cleanUpExtraEvents`, or the compute function in `lookup`.
     */
    @JvmField
    var first: Any? = null

    /**
     * Secondary collaborator; for the Context-based helpers this is the Context, and for the cache
     * it is the map of entries.
     */
    @JvmField
    var second: Any? = null

    constructor(variant: Int) {
        this.variant = variant
    }

    /**
     * The argument order is swapped on storage: the Context goes into `second` and `value` into
     * `first`, which is the layout the file and device helpers read.
     */
    constructor(variant: Int, context: Context, value: Any?) {
        this.variant = variant
        second = context
        first = value
    }

    constructor(variant: Int, first: Any?, second: Any?) {
        this.variant = variant
        this.first = first
        this.second = second
    }

    /**
     * Leaves `first` null, which `getBackendFactory` treats as "metadata not yet parsed".
     */
    constructor(context: Context, variant: Int) {
        this.variant = variant
        second = context
        first = null
    }

    /**
     * `first` holds the preferences file "odt_storage" opened with mode 0, and `second` holds a
     * ValueHolder created with 4.
     */
    constructor(context: Context) {
        variant = 7
        first = context.getSharedPreferences("odt_storage", 0)
        second = ValueHolder(4)
    }

    /**
     * Sets up the role used by `cleanUpExtraEvents`, which runs SQL through the helper's writable
     * database.
     */
    constructor(databaseHelper: DatabaseHelper, logger: e0_2) {
        variant = 6
        first = databaseHelper
        second = logger
    }

    /**
     * Both counters start at zero.
     */
    constructor() {
        variant = 13
        first = AtomicInteger()
        second = AtomicInteger()
    }

    /**
     * Sets up the role used by `trim`: the given trimmers are tried first, and the FallbackTrimmer
     * is the last resort.
     */
    constructor(trimmers: Array<StackTraceTrimmer>) {
        variant = 21
        first = trimmers
        second = FallbackTrimmer(3)
    }

    /**
     * The polynomial list always starts with one FieldPolynomial over the same field, built from
     * the coefficient array {1}.
     */
    constructor(field: FiniteField) {
        variant = 15
        first = field
        val polynomials = ArrayList<Any>()
        second = polynomials
        polynomials.add(FieldPolynomial(field, intArrayOf(1)))
    }

    constructor(handler: EventHandler) {
        variant = 3
        second = DefaultFactory.create()
        first = handler
    }

    /**
     * Sets up the role used by `lookup`: `compute` makes a codec for a key, and the map caches the
     * result per Java class.
     */
    constructor(compute: (TypeKey) -> Any?) {
        variant = 17
        first = compute
        second = ConcurrentHashMap<Class<*>, Any>()
    }

    /**
     * Attaches a text watcher to the field and gives the field a shared editable factory created
     * once per process.
     */
    constructor(editText: EditText) {
        variant = 9
        first = editText
        val watcher = EditTextWatcher(editText)
        second = watcher
        editText.addTextChangedListener(watcher)
        // Double-checked locking: the outer check skips the lock once the factory exists, and the
        // inner check stops two threads that both saw null from each creating one.
        if (WatcherEditableFactory.instance == null) {
            synchronized(WatcherEditableFactory.lock) {
                if (WatcherEditableFactory.instance == null) {
                    val factory = WatcherEditableFactory()
                    try {
                        // The class is looked up without initialising it; if the lookup throws,
                        // `watcherClass` stays unset and the factory is still published.
                        WatcherEditableFactory.watcherClass = Class.forName(
                            "android.text.DynamicLayout\$ChangeWatcher", false,
                            WatcherEditableFactory::class.java.classLoader
                        )
                    } catch (e: Throwable) {
                        // The factory is still used when the class cannot be loaded.
                    }
                    WatcherEditableFactory.instance = factory
                }
            }
        }
        // Runs for every constructed instance, so each EditText gets the same factory instance.
        editText.setEditableFactory(WatcherEditableFactory.instance)
    }

    /**
     * Returns true when the bundle has no session id (0) or names a session the registry does not
     * hold, and false when that session's status is 6. Otherwise the result is the negation of
     * `StatusUtils.canTransition` from the stored status to the status reported for the first
     * pack. For example, if `canTransition(2, 3)` is true, a stored status of 2 with a reported
     * status of 3 gives false.
     */
    override fun call(): Any? {
        val registry = first as SessionRegistry
        val bundle = second as Bundle
        val sessionId = bundle.getInt("session_id")
        if (sessionId == 0) {
            return true
        }
        val sessions = registry.sessions
        if (!sessions.containsKey(sessionId)) {
            return true
        }
        val entry = registry.sessions[sessionId] as SessionEntry
        if (entry.state.status == 6) {
            return false
        }
        // A missing or empty pack list on a known, non-final session is treated as malformed input
        // and throws, instead of returning a boolean.
        val packNames: List<String>? = bundle.getStringArrayList("pack_names")
        if (packNames == null || packNames.isEmpty()) {
            throw SessionException("Session without pack received.")
        }
        // The status is read under a key built from "status" and the first pack name only;
        // statuses for any later packs are not consulted.
        val status = bundle.getInt(KeyUtils.buildKey("status", packNames[0]))
        return !StatusUtils.canTransition(entry.state.status, status)
    }

    /**
     * Asks for the notification permission on the activity held in `second`, using request code
     * 102.
     */
    override fun request() {
        val activity = second as FragmentActivity
        PermissionHelper.requestPermissions(activity, arrayOf("android.permission.POST_NOTIFICATIONS"), 102)
    }

    /**
     * Arrays of at most 1024 elements are returned as the same array. Longer ones go through the
     * configured trimmers, and if the result is still above 1024, through the fallback trimmer.
     */
    override fun trim(elements: Array<StackTraceElement>): Array<StackTraceElement> {
        if (elements.size <= 1024) {
            return elements
        }
        val trimmers = first as Array<StackTraceTrimmer>
        var trimmed = elements
        for (i in 0 until 1) {
            val trimmer = trimmers[i]
            if (trimmed.size <= 1024) {
                break
            }
            trimmed = trimmer.trim(elements)
        }
        if (trimmed.size > 1024) {
            return (second as FallbackTrimmer).trim(trimmed)
        }
        return trimmed
    }

    /** Keeps only the newest 9216 rows of userEventLogs once it holds more than 11520. */
    fun cleanUpExtraEvents() {
        try {
            // The LIMIT subquery yields COUNT(*) − 9216 when the table holds more than 11520 rows,
            // and 0 otherwise. For example, with 12000 rows the oldest 2784 by lastTs are
            // selected, and every row matching one of their (normalizedEventName, deviceID) pairs
            // is deleted. SQL or database errors are logged, not thrown.
            val sql = ("\n            DELETE FROM userEventLogs\n            WHERE (normalizedEventName, deviceID) IN (\n                SELECT normalizedEventName, deviceID\n                FROM userEventLogs\n                ORDER BY lastTs ASC \n                LIMIT (\n                SELECT CASE \n                    WHEN COUNT(*) > ? THEN COUNT(*) - ?\n                    ELSE 0\n                END \n                FROM userEventLogs\n                )\n            );\n        ").trimIndent()
            (first as DatabaseHelper).writableDatabase.execSQL(sql, arrayOf<Any>(11520, 9216))
            val message = StringBuilder("If row count is above 11520 then only keep ").append(9216)
                .append(" rows in userEventLogs").toString()
            e0_2.m(message)
        } catch (e: Exception) {
            e0_2.p("Error cleaning up extra events in userEventLogs.", e)
        }
    }

    /**
     * Caches per Java class, not per full TypeKey, so keys that map to the same class share one
     * codec.
     */
    override fun lookup(key: TypeKey): Codec? {
        val entries = second as ConcurrentHashMap<Class<*>, Any>
        val javaClass = TypeUtils.toJavaClass(key)
        var entry = entries[javaClass]
        if (entry == null) {
            // The result is wrapped in a CacheEntry because a ConcurrentHashMap cannot store null
            // values directly.
            entry = CacheEntry((first as (TypeKey) -> Any?).invoke(key) as Codec?)
            // If another thread stored an entry first, its entry is kept and this thread's
            // computed codec is discarded, so all callers see one value per class.
            val previous = entries.putIfAbsent(javaClass, entry)
            if (previous != null) {
                entry = previous
            }
        }
        return (entry as CacheEntry).value
    }

    /**
     * Recomputes padding and margins for the sheet view from the system-bar insets (type 7) and
     * gesture insets (type 32), adding them to the view's initial padding. In LTR, with start 16,
     * end 8 and a left inset of 24, the left padding becomes 16 + 24 = 40 when `behavior.p` is
     * set; in RTL the same case gives 8 + 24 = 32.
     */
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsWrapper): WindowInsetsWrapper {
        val settings = first as SocialLoginSettings
        val padding = second as InitialPadding
        val start = padding.start
        val end = padding.end
        val bottom = padding.bottom
        val impl = insets.impl
        val systemBars: EdgeInsets = impl.getInsets(7)
        val gestures: EdgeInsets = impl.getInsets(32)
        val behavior = settings.behavior as BottomSheetBehavior<*>
        val top = systemBars.top
        val right = systemBars.right
        val left = systemBars.left
        // The top system-bar inset is stored on every call, whichever padding flags are set.
        behavior.w = top
        val isRtl = view.layoutDirection == 1
        var paddingBottom = view.paddingBottom
        val paddingLeft = view.paddingLeft
        val paddingRight = view.paddingRight
        val padBottom = behavior.o
        // When `behavior.o` is set, the bottom padding is rebuilt as the inset reported by
        // `bottomInset()` plus the initial bottom padding, so repeated inset passes do not add up;
        // that inset value is also stored in `behavior.v`.
        if (padBottom) {
            val insetBottom = insets.bottomInset()
            behavior.v = insetBottom
            paddingBottom = insetBottom + bottom
        }
        // Start and end padding are mapped to physical left and right according to the layout
        // direction, where direction 1 means right-to-left.
        val newPaddingLeft = if (behavior.p) (if (isRtl) end else start) + left else paddingLeft
        val newPaddingRight = if (behavior.q) (if (!isRtl) end else start) + right else paddingRight
        val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
        var changed = false
        // Margins are taken from the raw system-bar insets, not added to the initial padding.
        if (behavior.s && layoutParams.leftMargin != left) {
            layoutParams.leftMargin = left
            changed = true
        }
        if (behavior.t && layoutParams.rightMargin != right) {
            layoutParams.rightMargin = right
            changed = true
        }
        if (behavior.u) {
            val topMargin = layoutParams.topMargin
            val insetTop = systemBars.top
            if (topMargin != insetTop) {
                layoutParams.topMargin = insetTop
                changed = true
            }
        }
        // The layout params are reassigned only when a margin actually changed, which avoids a
        // relayout on unchanged insets.
        if (changed) {
            view.layoutParams = layoutParams
        }
        view.setPadding(newPaddingLeft, view.paddingTop, newPaddingRight, paddingBottom)
        val handleGestures = settings.handleGestureInsets
        if (handleGestures) {
            behavior.m = gestures.bottom
        }
        // `behavior.O()` runs only when bottom padding or gesture insets were applied; the insets
        // themselves are always returned unconsumed.
        if (!padBottom && !handleGestures) {
            return insets
        }
        behavior.O()
        return insets
    }

    /**
     * Does nothing for a null or empty name; deletion failure and exceptions are only logged,
     * never reported to the caller.
     */
    fun deleteFile(fileName: String?) {
        if (TextUtils.isEmpty(fileName)) {
            return
        }
        try {
            // Uses the same class-wide lock as `writeJsonToFile`, so a delete and a write cannot
            // interleave, even across instances.
            synchronized(DeviceUtils::class.java) {
                val file = File((second as Context).filesDir, fileName)
                if (file.exists()) {
                    val config = first as CleverTapInstanceConfig
                    if (file.delete()) {
                        config.c()
                        e0_2.n(config.a, "File Deleted:$fileName")
                    } else {
                        config.c()
                        e0_2.n(config.a, "Failed to delete file$fileName")
                    }
                }
            }
        } catch (e: Exception) {
            val config = first as CleverTapInstanceConfig
            config.c()
            e0_2.o(config.a, "deleteFile: failed: $fileName", e)
        }
    }

    /**
     * Builds a new pair on each call from the current objects supplied by both providers.
     */
    override fun get(): Any? {
        val primary = (first as ObjectProvider).get() as PrimaryDependency
        val secondary = (second as ObjectSource).get() as SecondaryDependency
        return DependencyPair(primary, secondary)
    }

    /**
     * On the first call, while `first` is still null, the backend map is parsed from the
     * TransportBackendDiscovery service metadata and cached in `first`. An empty map is cached
     * too, so failed metadata reads are not retried.
     */
    fun getBackendFactory(name: String?): CctBackendFactory? {
        if ((first as Map<*, *>?) == null) {
            val context = second as Context
            var bundle: BaseBundle?
            try {
                val packageManager = context.packageManager
                if (packageManager == null) {
                    Log.w("BackendRegistry", "Context has no PackageManager.")
                    bundle = null
                } else {
                    val serviceInfo: ServiceInfo? = packageManager.getServiceInfo(
                        ComponentName(context, TransportBackendDiscovery::class.java), 128
                    )
                    if (serviceInfo != null) {
                        bundle = serviceInfo.metaData
                    } else {
                        Log.w("BackendRegistry", "TransportBackendDiscovery has no service info.")
                        bundle = null
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.w("BackendRegistry", "Application info not found.")
                bundle = null
            }
            val map: Map<String?, String?>
            if (bundle == null) {
                Log.w("BackendRegistry", "Could not retrieve metadata, returning empty list of transport backends.")
                map = Collections.emptyMap()
            } else {
                val backends = HashMap<String?, String?>()
                for (key in bundle.keySet()) {
                    val value = bundle.get(key)
                    // Only string values under keys starting with "backend:" count. The value is a
                    // comma-separated list of names, and each name maps to the key without that
                    // 8-character prefix. For example, key "backend:x.Factory" with value "a, b"
                    // gives a→x.Factory and b→x.Factory.
                    if (value is String && key.startsWith("backend:")) {
                        for (part in value.split(",")) {
                            // Blank entries left by stray commas or spaces are skipped. If two
                            // keys list the same name, the later key read replaces the earlier
                            // one.
                            val trimmed = part.trim { it <= ' ' }
                            if (trimmed.isNotEmpty()) {
                                backends[trimmed] = key.substring(8)
                            }
                        }
                    }
                }
                map = backends
            }
            first = map
        }
        // Unknown names, including null, return null without any reflection.
        val className = (first as Map<String?, String?>)[name] ?: return null
        try {
            // Requires a public-or-accessible no-argument constructor and a class that extends
            // CctBackendFactory. A failure to create it is logged and yields null, but a class of
            // the wrong type throws ClassCastException from `asSubclass`, which is not caught
            // here.
            return Class.forName(className).asSubclass(CctBackendFactory::class.java)
                .getDeclaredConstructor().newInstance()
        } catch (e: ClassNotFoundException) {
            Log.w("BackendRegistry", "Class $className is not found.", e)
        } catch (e: IllegalAccessException) {
            Log.w("BackendRegistry", "Could not instantiate $className.", e)
        } catch (e: InstantiationException) {
            Log.w("BackendRegistry", "Could not instantiate $className.", e)
        } catch (e: NoSuchMethodException) {
            Log.w("BackendRegistry", "Could not instantiate $className", e)
        } catch (e: InvocationTargetException) {
            Log.w("BackendRegistry", "Could not instantiate $className", e)
        }
        return null
    }

    /**
     * Falls back to "Support" when the label lookup throws.
     */
    fun getAppName(): String {
        val context = second as Context
        var name: String?
        try {
            name = context.packageManager.getApplicationLabel(context.applicationInfo).toString()
        } catch (e: Exception) {
            LogUtils.logException(e, "Device", "Error getting application name")
            name = null
        }
        return name ?: "Support"
    }

    /**
     * Returns null, not an empty string, when package info cannot be read.
     */
    fun getAppVersion(): String? {
        val context = second as Context
        return try {
            val packageName = context.packageName
            context.packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Exception) {
            LogUtils.logException(e, "Device", "Error getting app version")
            null
        }
    }

    fun getBatteryLevel(): String {
        val context = second as Context
        val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // Passing a null receiver only reads the last sticky battery broadcast without registering
        // anything; if there is none, the result is the empty string.
        val batteryStatus = context.registerReceiver(null, ifilter) ?: return ""

        val level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)

        // The percentage is truncated, not rounded: level 2 at scale 3 gives 66.66…, which becomes
        // "66%".
        val percentage = level / scale.toFloat() * 100
        return "${percentage.toInt()}%"
    }

    /**
     * Generates a random UUID the first time, or whenever the stored value is empty, and saves it
     * under "hs_did" so later calls return the same id.
     */
    fun getOrCreateDeviceId(): String? {
        val store = first as SettingsStore
        val savedId: String? = (store.storage as a_2).a("hs_did")
        if (StringUtils.isEmpty(savedId)) {
            val newId = UUID.randomUUID().toString()
            store.put("hs_did", newId)
            return newId
        }
        return savedId
    }

    fun getAppLanguage(): String {
        val context = second as Context
        return try {
            val locale =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val localeList: LocaleList? =
                        context.getSystemService(LocaleManager::class.java)
                            .applicationLocales
                    if (localeList != null && !localeList.isEmpty) {
                        localeList.get(0)
                    } else {
                        Locale.getDefault()
                    }
                } else {
                    Locale.getDefault()
                }
            locale.toLanguageTag()
        } catch (e: Exception) {
            LogUtils.logError("AppUtil", "Error getting app language", e)
            "unknown"
        }
    }

    /**
     * True only when an active network exists and its capabilities include internet; any exception
     * gives false.
     */
    val isOnline: Boolean
        get() {
            return try {
                val connectivityManager =
                    (second as Context).getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val network = connectivityManager.activeNetwork ?: return false
                val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
                networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
            } catch (e: Exception) {
                LogUtils.logError("Device", "Exception while getting system connectivity service", e)
                false
            }
        }

    /**
     * Variant 4 opens the task's result Uri for the reCAPTCHA flow. Variant 12, and every other
     * variant, removes the finished completion source from the owner's pending set under that
     * owner's lock.
     */
    override fun onComplete(task: Task<Any>) {
        when (variant) {
            4 -> {
                val activity = first as RecaptchaActivity
                val packageName = second as String
                val intent = Intent("android.intent.action.VIEW")
                // When no activity can handle a plain VIEW intent, nothing is launched; the error
                // is logged and the package name is passed to `zzaer.zzb`.
                if (activity.packageManager.resolveActivity(intent, 0) != null) {
                    val services: List<ResolveInfo>? = activity.packageManager
                        .queryIntentServices(Intent("android.support.customtabs.action.CustomTabsService"), 0)
                    // A Custom Tabs launch is preferred when at least one service answers the
                    // CustomTabsService action; otherwise a VIEW intent is sent with the package
                    // name as the browser application id.
                    if (services != null && !services.isEmpty()) {
                        val tabIntent = TabIntentBuilder().build()
                        val launchIntent = tabIntent.intent
                        launchIntent.addFlags(1073741824)
                        launchIntent.addFlags(268435456)
                        tabIntent.launchUrl(activity, task.result as Uri?)
                    } else {
                        val viewIntent = Intent("android.intent.action.VIEW", task.result as Uri?)
                        viewIntent.putExtra("com.android.browser.application_id", packageName)
                        viewIntent.addFlags(1073741824)
                        viewIntent.addFlags(268435456)
                        activity.startActivity(viewIntent)
                    }
                } else {
                    Log.e("RecaptchaActivity", "Device cannot resolve intent for: android.intent.action.VIEW")
                    zzaer.zzb(activity, packageName)
                }
            }
            12 -> {
                val supplier = first as Supplier
                val source = second as TaskCompletionSource<*>
                synchronized(supplier.lock) {
                    supplier.pendingSources.remove(source)
                }
            }
            else -> {
                // Any variant other than 4 and 12 takes this branch, so its `first` must be a
                // PendingTaskTracker.
                val tracker = first as PendingTaskTracker
                val source = second as TaskCompletionSource<*>
                synchronized(tracker.lock) {
                    tracker.pendingSources.remove(source)
                }
            }
        }
    }

    /**
     * Events without a "name" are dropped after logging; a missing "params" bundle becomes empty,
     * which routes the event to the second receiver.
     */
    fun onMessageReceived(id: Int, bundle: Bundle) {
        val message = "Analytics listener received message. ID: $id, Extras: $bundle"
        if (Log.isLoggable("FirebaseCrashlytics", 2)) {
            Log.v("FirebaseCrashlytics", message, null)
        }
        val name = bundle.getString("name")
        if (name != null) {
            var params = bundle.getBundle("params")
            if (params == null) {
                params = Bundle()
            }
            // Events whose origin is "clx" go to the first receiver, all others to the second.
            val receiver: AnalyticsEventReceiver? =
                if ("clx" == params.getString("_o")) {
                    first as InternalEventReceiver?
                } else {
                    second as DefaultEventReceiver?
                }
            receiver?.onEvent(name, params)
        }
    }

    /**
     * Reads the file as text and joins lines with no separators, so a file holding "a\nb" returns
     * "ab".
     */
    @Throws(IOException::class)
    fun readFromFile(fileName: String?): String {
        val config = first as CleverTapInstanceConfig
        var stream: InputStream? = null
        var reader: InputStreamReader? = null
        var bufferedReader: BufferedReader? = null
        try {
            val path = "${(second as Context).filesDir}/$fileName"
            val file = File(path)
            val fileStream = FileInputStream(file)
            stream = fileStream
            val builder = StringBuilder()
            val streamReader = InputStreamReader(fileStream)
            reader = streamReader
            val lineReader = BufferedReader(streamReader)
            bufferedReader = lineReader
            while (true) {
                // `readLine` returns null at end of file, which ends the loop.
                val line = lineReader.readLine() ?: break
                builder.append(line)
            }
            fileStream.close()
            return builder.toString()
        } catch (e: Exception) {
            config.c()
            e0_2.o(config.a, "readFromFile: failed for $fileName", e)
            // Any read failure, including a missing file, returns the empty string, which looks
            // the same as an empty file to the caller.
            return ""
        } finally {
            stream?.close()
            reader?.close()
            bufferedReader?.close()
        }
    }

    /**
     * Overwrites any existing file, because the writer is opened with append set to false; a null
     * JSON object or an empty directory or file name is ignored.
     */
    @Throws(IOException::class)
    fun writeJsonToFile(dirName: String?, fileName: String?, json: JSONObject?) {
        if (json == null) {
            return
        }
        var writer: Writer? = null
        try {
            if (TextUtils.isEmpty(dirName) || TextUtils.isEmpty(fileName)) {
                return
            }
            synchronized(DeviceUtils::class.java) {
                val dir = File((second as Context).filesDir, dirName)
                // `mkdir` creates only the last directory level, so a `dirName` with missing
                // parent directories makes the method return without writing.
                if (!dir.exists() && !dir.mkdir()) {
                    return
                }
                val fileWriter = FileWriter(File(dir, fileName), false)
                writer = fileWriter
                fileWriter.append(json.toString())
                fileWriter.flush()
            }
        } catch (e: Exception) {
            val config = first as CleverTapInstanceConfig
            config.c()
            e0_2.o(config.a, "writeJsonToFile: failed for dir=$dirName, file=$fileName", e)
        } finally {
            writer?.close()
        }
    }

    /**
     * Only variant 16 prints its two slots as lower and upper EdgeInsets; every other variant uses
     * the default object string.
     */
    override fun toString(): String {
        return when (variant) {
            16 -> "Bounds{lower=" + (first as EdgeInsets?) + " upper=" + (second as EdgeInsets?) + "}"
            else -> super.toString()
        }
    }

    companion object {
        /** Total and available space of the data partition in GB, rounded to two decimals. */
        @JvmStatic
        fun getStorageInfo(): StorageInfo {
            val fs = StatFs(Environment.getDataDirectory().path)
            // Bytes are divided by 1024³ and rounded to two decimals. For example, 1,000,000
            // blocks of 4096 bytes give 3.8147, which becomes 3.81; whole values print with one
            // decimal, as in "3.0 GB".
            val available =
                Math.round(fs.availableBlocksLong.toDouble() * fs.blockSizeLong / 1.073741824E09 * 100.0) / 100.0
            val total =
                Math.round(fs.blockCountLong.toDouble() * fs.blockSizeLong / 1.073741824E09 * 100.0) / 100.0
            return StorageInfo("$total GB", "$available GB")
        }
    }
}
