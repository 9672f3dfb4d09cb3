/*
 * Combines several unrelated jobs behind six untyped fields whose meaning is set by whichever
 * constructor built the instance. The jobs are an on-disk asset cache with a single-thread
 * download queue, launch, crash and analytics event upload, push-token sync, messaging request
 * bundles, cached reCAPTCHA token tasks, RPC call encoding, a guard over dependency lookups, and
 * widget tint lookup. Each instance method casts the fields to the types that its matching
 * constructor stored, so calling a method on an instance built by another constructor fails with
 * ClassCastException. The companion object holds stateless helpers for tinting, recursive file
 * deletion, rating drawables and one-key JSON objects.
 */
package app.cache

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.util.Log

import com.applovin.impl.ga_2
import com.appsflyer.R
import com.google.android.gms.cloudmessaging.Rpc
import com.google.android.gms.internal.firebase_auth_api.zzac
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.recaptcha.RecaptchaAction
import com.google.firebase.auth.FirebaseAuth

import java.io.File
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.Vector
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import api.ApiClient
import assets.AssetRegistry
import callbacks.CompletionCallback
import captcha.CaptchaState
import colors.ColorMixer
import components.ComponentSpec
import components.DeferredRef
import components.DependencyContainer
import components.DependencySpec
import components.QualifiedType
import components.RestrictedEventPublisher
import contexts.ContextResources
import device.DeviceInfo
import endpoints.CallResult
import endpoints.CallSerializer
import endpoints.Endpoint
import endpoints.InternalCall
import endpoints.RemoteFunction
import errors.SdkException
import errors.SdkExceptionType
import events.EventPublisher
import execution.RequestExecutor
import executors.TaskExecutor
import factories.CachedFactory
import factories.InstanceFactory
import heartbeat.HeartbeatController
import heartbeat.HeartbeatSource
import heartbeat.HeartbeatStorage
import identity.GuestIdentitySource
import identity.IdentityManager
import identity.SdkDataManager
import installations.InstallationToken
import installations.InstallationsApi
import installations.InstallationsClient
import listeners.RequestListener
import logging.SdkLog
import logtypes.LogTypes
import model.Loader
import model.Module
import model.ProviderPair
import model.Repository
import model.Service
import network.NetworkUtils
import platform.AppInstance
import providers.LazyProvider
import app.tasks.PushTokenSyncTask
import pushsync.PushSyncConfig
import requests.HttpRequest
import rpc.RpcRequest
import rpc.RpcService
import sdk.ConfigStore
import sdk.EncodedResult
import sdk.JsonHelper
import sdk.MetadataProvider
import sdk.MultiCallback
import serialization.JsonFormat
import transport.HttpTransport
import useragent.ActionContinuation
import useragent.UserAgentSource
import validation.Validation
import widgets.DrawableResources
import widgets.DrawableTinting
import widgets.ThemeColors

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Only an instance built from a ComponentSpec can answer the DependencyContainer calls, because
 * those overrides cast the fields to sets. Only an instance built from six CachedFactory values
 * can answer createInstance.
 */
class AppDataManager : DependencyContainer, InstanceFactory {
    /**
     * Depending on the constructor, holder is a Context, ConfigStore, Endpoint, DeviceInfo,
     * CachedFactory, a plain lock object, the set of direct instance types, an a_2 store, an int
     * array or an AppInstance. store and delegate below vary the same way.
     */
    @JvmField
    val holder: Any?

    @JvmField
    val store: Any?

    @JvmField
    var delegate: Any? = null

    /**
     * worker is an executor, a scratch list, a PushSyncConfig, a DeviceInfo, an r_2, a
     * LazyProvider, a set or an int array, depending on the constructor. It is a val, so only
     * constructors set it.
     */
    @JvmField
    val worker: Any?

    @JvmField
    var provider: Any? = null

    /**
     * tracker is a var, so encodeInternalCall can clear it after its single use. It stays null
     * under the Endpoint constructor until it is assigned from outside.
     */
    @JvmField
    var tracker: Any? = null

    /**
     * Builds the asset-cache mode. holder is the Context, store is the cache directory under
     * filesDir, delegate is the Vector of URLs being downloaded and worker is a single-thread
     * executor. provider lazily wraps the PreferenceStore index, and tracker is an AssetRegistry.
     * After setting these fields, the constructor prunes stale index entries.
     */
    constructor(
        context: Context
    ) {
        this.holder = context
        this.store = File(context.filesDir, "Tapjoy/Cache/")
        this.delegate = Vector<Any?>()
        this.worker = Executors.newSingleThreadExecutor()
        // The index is wrapped in lazy, yet its value is read a few lines below, so the
        // PreferenceStore is created during construction anyway.
        val preferenceStore = lazy(androidx.activity.e_2(this, 2))
        this.provider = preferenceStore
        this.tracker = AssetRegistry()
        (store as File).mkdirs()
        val preferences: SharedPreferences? =
            (preferenceStore.value as PreferenceStore).preferences
        // When the store has no preferences, or the index is empty, nothing is pruned.
        val cacheEntries = preferences?.all
        if (cacheEntries != null) {
            // Drops entries whose file is missing, whose lifetime is over or whose key is not a URL
            for (entry in cacheEntries) {
                val url: String = entry.key
                val json: String =
                    entry.value.toString()
                // A stored value that is not valid JSON throws JSONException here, and nothing in
                // this constructor catches it.
                val cacheDataObj = JSONObject(json)
                val assetURL =
                    cacheDataObj.optString("url", cacheDataObj.optString("assetURL", ""))
                val localFilePath = cacheDataObj.optString("localFilePath", "")
                // timeToLive is stored in seconds. When it is missing, it defaults to 86,400 s ×
                // 1000 = 86,400,000 ms, which is one day.
                val timeToLive = cacheDataObj.optLong("timeToLive", 24 * 60 * 60L) * 1000
                // The lifetime runs from when the file was written
                val timeStamp = File(localFilePath).lastModified() + timeToLive
                val offerId = cacheDataObj.optString("offerId", "")
                val file: File? = File(localFilePath)
                // For a missing file, lastModified returns 0, so the computed expiry lies in the
                // past and the entry is dropped. For example, a file written at time T with a
                // timeToLive of 3600 survives only while now < T + 3,600,000 ms. An entry keyed
                // "asset-1" is dropped even if fresh, because the key must start with "http".
                if (file?.exists() == true && timeStamp > System.currentTimeMillis() && url.startsWith("http")) {
                } else {
                    file?.delete()
                    (preferenceStore.value as PreferenceStore).remove(url)
                    Logger.log("Removed invalid or expired cache entry for key: $url")
                }
            }
        }
    }

    /**
     * Builds the push-sync mode used by syncPushToken. tracker is the DeviceInfo, holder is the
     * ConfigStore that supplies platformId, and store is the r_2 whose a_7 runs the task. delegate
     * is the HttpTransport and worker is the PushSyncConfig.
     */
    constructor(
        deviceInfo: DeviceInfo,
        store: ConfigStore,
        fetchers: com.google.firebase.messaging.r_2,
        mIdentityProvider: SdkDataManager,
        source: HttpTransport,
        pushSyncConfig: PushSyncConfig
    ) {
        this.tracker = deviceInfo
        this.holder = store
        this.store = fetchers
        this.provider = mIdentityProvider
        this.delegate = source
        this.worker = pushSyncConfig
    }

    /**
     * Builds the RPC-encoding mode. store is a CallSerializer created from the endpoint, and
     * worker is the scratch list that both encode methods clear and hand out.
     */
    constructor(
        state: Endpoint
    ) {
        this.holder = state
        this.store = CallSerializer(state, 2)
        this.delegate = ArrayList<Any?>()
        this.worker = ArrayList<Any?>()
    }

    /**
     * Encodes the call's arguments with the endpoint's JSON format and wraps them, with the call's
     * id, name and options, into an RpcRequest for the given service.
     */
    fun encodeInternalCall(
        internalCall: InternalCall,
        service: RpcService
    ): RpcRequest {
        val worker = worker as ArrayList<Any?>
        // The list is cleared first so that it holds only what this encode adds. The same list
        // instance is then passed into the request, so the next encode on this object clears the
        // contents that earlier requests still reference.
        worker.clear()
        val format = (holder as Endpoint).json
        val valueArguments =
            format.encode(
                store as CallSerializer,
                internalCall
            )
        val pigeonRequest =
            RpcRequest(
                internalCall.id,
                service,
                internalCall.name,
                internalCall.options,
                valueArguments,
                worker
            )
        // The listener fires for only one request. tracker is cleared after the call, so later
        // requests go out without notification unless tracker is set again.
        val wrapResult = tracker as RequestListener?
        if (wrapResult != null) {
            wrapResult.invoke(pigeonRequest)
            tracker = null
        }
        return pigeonRequest
    }

    /**
     * Encodes a call result with the function's own result serializer. It clears and shares the
     * same scratch list that encodeInternalCall uses.
     */
    fun encodeFunction(
        function: RemoteFunction,
        result: CallResult
    ): EncodedResult {
        val worker = worker as ArrayList<Any?>
        worker.clear()
        val format = (holder as Endpoint).json
        return EncodedResult(
            result,
            format.encode(
                function.resultSerializer as CallSerializer,
                result
            ),
            worker
        )
    }

    /**
     * Builds the analytics mode used by sendAnalyticsEvents, buildAnalyticsParams and
     * restoreEvents. holder is the DeviceInfo, tracker the IdentityManager, store the ConfigStore,
     * delegate the MetadataProvider and provider the HttpTransport.
     */
    constructor(
        deviceInfo: DeviceInfo,
        identityManager: IdentityManager,
        store_: ConfigStore,
        metadataProvider: MetadataProvider,
        fetchers: com.google.firebase.messaging.r_2,
        iFileManager: HttpTransport
    ) {
        this.holder = deviceInfo
        this.tracker = identityManager
        this.store = store_
        this.delegate = metadataProvider
        this.worker = fetchers
        this.provider = iFileManager
    }

    /**
     * Builds the module-factory mode for createInstance. Each field holds the factory for one
     * Module part; store alone holds a TaskExecutor.
     */
    constructor(
        repositoryFactory: CachedFactory,
        taskExecutor: TaskExecutor,
        serviceFactory: CachedFactory,
        sourceFactory: CachedFactory,
        loaderFactory: CachedFactory,
        providerPairFactory: CachedFactory
    ) {
        this.holder = repositoryFactory
        this.store = taskExecutor
        this.delegate = serviceFactory
        this.worker = sourceFactory
        this.provider = loaderFactory
        this.tracker = providerPairFactory
    }

    /**
     * Builds the reCAPTCHA mode. holder is a private lock object guarding store, a HashMap from
     * site key to token Task. worker is the app, provider the FirebaseAuth and tracker a
     * CaptchaState.
     */
    constructor(
        app: AppInstance,
        auth: FirebaseAuth
    ) {
        val captchaState = CaptchaState()
        this.holder = Any()
        this.store = HashMap<Any?, Any?>()
        this.worker = app
        this.provider = auth
        this.tracker = captchaState
    }

    /**
     * Builds the dependency-guard mode. The declared dependencies are split into five sets, and
     * every later lookup must name a type from the matching set before it is forwarded to the
     * wrapped container.
     */
    constructor(
        component: ComponentSpec,
        container: DependencyContainer
    ) {
        val directInstances = HashSet<Any?>()
        val directProviders = HashSet<Any?>()
        val deferred = HashSet<Any?>()
        val setInstances = HashSet<Any?>()
        val setProviders = HashSet<Any?>()
        val dependencies = component.dependencies
        val publishedEvents = component.publishedEvents
        // Sorts the declared dependencies by injection type and cardinality
        for (dependency in dependencies as Set<DependencySpec>) {
            val injectionType = dependency.injectionType
            val cardinality = dependency.cardinality
            // For example, injectionType 0 with cardinality 2 goes to setInstances, while
            // injectionType 0 with any other cardinality goes to directInstances. injectionType 2
            // always goes to deferred, whatever its cardinality, because that branch is checked
            // before cardinality.
            val isDirect = injectionType == 0
            val type = dependency.qualifiedType
            if (isDirect) {
                if (cardinality == 2) {
                    setInstances.add(type)
                    continue
                }
                directInstances.add(type)
                continue
            }
            if (injectionType == 2) {
                deferred.add(type)
                continue
            }
            if (cardinality == 2) {
                setProviders.add(type)
                continue
            }
            directProviders.add(type)
        }
        // A component that publishes any event may also ask for EventPublisher directly, even
        // though it did not declare it.
        if (!publishedEvents.isEmpty()) {
            directInstances.add(QualifiedType.of(EventPublisher::class.java))
        }
        // The sets are wrapped as unmodifiable so lookups cannot widen the declared surface.
        // holder holds instances, store providers, delegate deferreds, worker set instances and
        // provider set providers. tracker is the container that lookups are forwarded to.
        this.holder = Collections.unmodifiableSet(directInstances)
        this.store = Collections.unmodifiableSet(directProviders)
        this.delegate = Collections.unmodifiableSet(deferred)
        this.worker = Collections.unmodifiableSet(setInstances)
        this.provider = Collections.unmodifiableSet(setProviders)
        this.tracker = container
    }

    /**
     * Builds the crash and log-upload mode used by sendCrashLogs, buildLogPayload and
     * buildDeviceParams. holder is the a_2 store, delegate the ConfigStore, worker the DeviceInfo
     * and provider the r_2.
     */
    constructor(
        crashLogStore: com.facebook.a_2,
        transport: HttpTransport,
        configStore: ConfigStore,
        deviceInfo: DeviceInfo,
        fetchers: com.google.firebase.messaging.r_2
    ) {
        this.tracker = AtomicBoolean(false)
        this.holder = crashLogStore
        this.store = transport
        this.delegate = configStore
        this.worker = deviceInfo
        this.provider = fetchers
    }

    /**
     * Builds the tint-table mode. getTintList searches the arrays in store, provider and tracker
     * to decide which tint a drawable resource receives.
     */
    constructor() {
        this.holder = intArrayOf(
            R.drawable.abc_textfield_search_default_mtrl_alpha,
            R.drawable.abc_textfield_default_mtrl_alpha,
            R.drawable.abc_ab_share_pack_mtrl_alpha
        )
        this.store = intArrayOf(
            R.drawable.abc_ic_commit_search_api_mtrl_alpha,
            R.drawable.abc_seekbar_tick_mark_material,
            R.drawable.abc_ic_menu_share_mtrl_alpha,
            R.drawable.abc_ic_menu_copy_mtrl_am_alpha,
            R.drawable.abc_ic_menu_cut_mtrl_alpha,
            R.drawable.abc_ic_menu_selectall_mtrl_alpha,
            R.drawable.abc_ic_menu_paste_mtrl_am_alpha
        )
        this.delegate = intArrayOf(
            R.drawable.abc_textfield_activated_mtrl_alpha,
            R.drawable.abc_textfield_search_activated_mtrl_alpha,
            R.drawable.abc_cab_background_top_mtrl_alpha,
            R.drawable.abc_text_cursor_material,
            R.drawable.abc_text_select_handle_left_mtrl,
            R.drawable.abc_text_select_handle_middle_mtrl,
            R.drawable.abc_text_select_handle_right_mtrl
        )
        this.worker = intArrayOf(
            R.drawable.abc_popup_background_mtrl_mult,
            R.drawable.abc_cab_background_internal_bg,
            R.drawable.abc_menu_hardkey_panel_mtrl_mult
        )
        this.provider = intArrayOf(
            R.drawable.abc_tab_indicator_material,
            R.drawable.abc_textfield_search_material
        )
        this.tracker = intArrayOf(
            R.drawable.abc_btn_check_material,
            R.drawable.abc_btn_radio_material,
            R.drawable.abc_btn_check_material_anim,
            R.drawable.abc_btn_radio_material_anim
        )
    }

    /**
     * Builds the messaging mode. ensureActive runs before the app's context is read, and the Rpc
     * sender built from that context is kept in delegate for sendMessage.
     */
    constructor(
        app: AppInstance,
        metadata: com.facebook.d_2,
        userAgentProvider: LazyProvider,
        heartbeatProvider: LazyProvider,
        installations: InstallationsApi
    ) {
        app.ensureActive()
        val context = app.context
        val rpc = Rpc(context)
        this.holder = app
        this.store = metadata
        this.delegate = rpc
        this.worker = userAgentProvider
        this.provider = heartbeatProvider
        this.tracker = installations
    }

    /**
     * Appends one launch event to the stored queue. Because both this method and drainLaunchEvents
     * synchronize on this object, the read, drain and rewrite happen as one step with respect to
     * each other.
     */
    @Synchronized
    @Throws(JSONException::class)
    fun recordLaunchEvent(
        timestamp: Long,
        launchEventType: String,
        eventData: HashMap<String, String>?
    ) {
        val store_ = store as ConfigStore
        val launchEvents = drainLaunchEvents()
        val maxStored = 1000
        // The queue is capped at 1000 events. With 999 events stored, a new event is appended to
        // make 1000. The next call sees 1000 >= 1000, writes the array back unchanged and drops
        // its event.
        if (launchEvents.length() >= maxStored) {
            store_.putString(
                "app_launch_events",
                launchEvents.toString()
            )
            return
        }
        val eventPayload = JSONObject()
        eventPayload.put("ts", timestamp)
        eventPayload.put("t", launchEventType)
        // The d key is added only when eventData is non-null and non-empty, so simple events carry
        // just ts and t.
        if (!Validation.isNullOrEmptyMap(eventData)) {
            val encodedData = JsonHelper.toJsonMap(eventData)
            eventPayload.put("d", JSONObject(encodedData))
        }
        launchEvents.put(eventPayload)
        store_.putString(
            "app_launch_events",
            launchEvents.toString()
        )
    }

    /**
     * Reads the stored launch-event array. When a JSON value is found, c is called on the a_2
     * store with the same key before the array is returned. A value that fails the JSON check
     * yields an empty array, and c is not called.
     */
    @Synchronized
    fun drainLaunchEvents(): JSONArray {
        var launchEvents = JSONArray()
        val queue = (store as ConfigStore)
            .keyValueStore as com.facebook.a_2
        val serializedLaunchEvents = queue.a("app_launch_events")
        if (JsonHelper.isJson(serializedLaunchEvents)) {
            launchEvents =
                JSONArray(serializedLaunchEvents)
            ((store as ConfigStore)
                .keyValueStore as com.facebook.a_2).c("app_launch_events")
        }
        return launchEvents
    }

    /**
     * Builds the form fields for one log upload. Each call gets a fresh random UUID as its id, and
     * the log and metric arrays are sent as their JSON text.
     */
    fun buildLogPayload(
        logAggregator: JSONArray,
        metricsDataArray: JSONArray
    ): HashMap<String, String?> {
        val logData = HashMap<String, String?>()
        logData.put(
            "id",
            UUID.randomUUID().toString()
        )
        logData.put("v", "1")
        // SimpleDateFormat is not thread-safe, so a new one is created on each call. It prints
        // day/month/year and 24-hour time in UTC, using English locale rules.
        val logTimestampFormatter =
            SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH)
        logTimestampFormatter.timeZone =
            TimeZone.getTimeZone("UTC")
        logData.put(
            "ctime",
            logTimestampFormatter.format(Date())
        )
        logData.put(
            "src",
            "sdkx.android.10.5.1"
        )
        logData.put(
            "logs",
            logAggregator.toString()
        )
        logData.put(
            "md",
            metricsDataArray.toString()
        )
        // platformId may be null; HashMap accepts a null value, so the key is still present.
        logData.put(
            "platform-id",
            (delegate as ConfigStore).platformId as String?
        )
        return logData
    }

    /**
     * Returns a JSON array of one-key objects describing the host and the device. The app name and
     * version are included only when they are non-empty.
     */
    @Throws(JSONException::class)
    fun buildDeviceParams(): JSONArray? {
        val deviceParams = ArrayList<JSONObject?>()
        val configStore = delegate as ConfigStore
        // The domain is the subdomain and host domain joined by a dot, so subdomain "sub" and host
        // "host" give "sub.host".
        deviceParams.add(
            createJsonPair(
                "domain",
                "${configStore.getSubdomain()}.${configStore.getHostDomain()}"
            )
        )

        val dm: DeviceInfo = (worker as DeviceInfo)

        deviceParams.add(
            createJsonPair(
                "dm",
                Build.MODEL
            )
        )
        deviceParams.add(
            createJsonPair(
                "did",
                dm.getDeviceId()
            )
        )
        deviceParams.add(
            createJsonPair(
                "os",
                Build.VERSION.RELEASE
            )
        )
        val installerPackageName = dm.getAppName()
        if (!Validation.isNullOrEmpty(installerPackageName)) {
            deviceParams.add(
                createJsonPair(
                    "an",
                    installerPackageName
                )
            )
        }
        val appVersionName = dm.getAppVersion()
        if (!Validation.isNullOrEmpty(appVersionName)) {
            deviceParams.add(
                createJsonPair(
                    "av",
                    appVersionName
                )
            )
        }
        // If building the array fails, the error is logged and an empty array is returned instead
        // of null.
        return try {
            JSONArray(deviceParams)
        } catch (exception: Exception) {
            SdkLog.error("JsonUtils", "Error in getting json array from list", exception)
            JSONArray()
        }
    }

    /**
     * Posts crash data to the crash-log endpoint built from the host domain and subdomain. The
     * request is sent synchronously, and its status is read on the calling thread.
     */
    fun sendCrashLogs(crashData: HashMap<String, String>) {
        val store_ = holder as com.facebook.a_2
        val deviceInfo = worker as DeviceInfo
        val storeInstance = delegate as ConfigStore
        val headers = NetworkUtils.buildHeaders(deviceInfo, storeInstance.platformId as String)
        val encodedCrashData = crashData.let { NetworkUtils.normalizeParams(it) }
        val requestBody = NetworkUtils.encodeBody(encodedCrashData)
        val fullUrl =
            "https://api.${storeInstance.getHostDomain()}/events/v1/${storeInstance.getSubdomain()}/sdkx/crash-log"
        val request = HttpRequest(1, fullUrl, headers, requestBody)
        val fileData = HttpTransport.send(request)
        val statusCode = fileData.statusCode
        // Only a 2xx status sets failure_logs_synced to true and passes an empty string for
        // failure_logs. Any other status leaves both untouched.
        val isSuccess = statusCode in 200..299
        if (isSuccess) {
            val editor = store_.a.edit()
            editor.putBoolean("failure_logs_synced", true)
            // If commit reports failure, it is tried exactly once more, and the second result is
            // not checked.
            if (!editor.commit()) {
                editor.commit()
            }
            store_.b("failure_logs", "")
        }
    }

    /**
     * Fills the bundle with the scope, sender, app id, version values, app-name hash, installation
     * token and id, and heartbeat headers that a messaging request carries. It blocks on
     * Tasks.await, so it must not run where blocking is forbidden.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun populateMessageBundle(
        bundle: Bundle,
        from: String,
        scope: String
    ) {
        bundle.putString("scope", scope)
        bundle.putString("sender", from)
        // sender and subtype both carry the same from value.
        bundle.putString("subtype", from)
        val app = holder as AppInstance
        app.ensureActive()
        bundle.putString("gmp_app_id", app.options.applicationId)
        val metadata = store as com.facebook.d_2
        // The package version code is looked up only while c is 0. Once the PackageInfo for the
        // package name is found, its versionCode is kept, and later calls reuse it under the same
        // lock.
        val gmsVersion = synchronized(metadata) {
            if (metadata.c == 0) {
                val info: PackageInfo? = metadata.c("com.google.android.gms")
                if (info != null) {
                    metadata.c = info.versionCode
                }
            }
            metadata.c
        }
        bundle.putString("gmsv", Integer.toString(gmsVersion))
        bundle.putString("osv", Integer.toString(Build.VERSION.SDK_INT))
        bundle.putString("app_ver", (store as com.facebook.d_2).a())
        val versionSource = store as com.facebook.d_2
        val versionName = synchronized(versionSource) {
            if (versionSource.b as String? == null) {
                versionSource.f()
            }
            versionSource.b as String?
        }
        bundle.putString("app_ver_name", versionName)
        val namedApp = holder as AppInstance
        namedApp.ensureActive()
        val appName = namedApp.name
        // This placeholder stays in the bundle when the SHA-1 algorithm is not available.
        var appNameHash = "[HASH-ERROR]"
        try {
            // The 20-byte SHA-1 digest becomes a 27-character string with no line break and no '='
            // padding.
            appNameHash = Base64.encodeToString(
                MessageDigest.getInstance("SHA-1").digest(appName.toByteArray(Charset.defaultCharset())),
                Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
            )
        } catch (exception: NoSuchAlgorithmException) {
        }
        bundle.putString("firebase-app-name-hash", appNameHash)
        // A failed or empty installation token is only logged, and the bundle goes out without the
        // auth header. The getId await below is outside this try, so its exceptions reach the
        // caller.
        try {
            val authToken = (Tasks.await(
                ((tracker as InstallationsApi) as InstallationsClient).getToken()
            ) as InstallationToken).token
            if (!TextUtils.isEmpty(authToken)) {
                bundle.putString("Goog-Firebase-Installations-Auth", authToken)
            } else {
                Log.w("FirebaseMessaging", "FIS auth token is empty")
            }
        } catch (exception: ExecutionException) {
            Log.e("FirebaseMessaging", "Failed to get FIS auth token", exception)
        } catch (exception: InterruptedException) {
            Log.e("FirebaseMessaging", "Failed to get FIS auth token", exception)
        }
        bundle.putString(
            "appid",
            Tasks.await(((tracker as InstallationsApi) as InstallationsClient).getId()) as String?
        )
        bundle.putString("cliv", "fcm-25.0.1")
        // Heartbeat headers are added only when both lazy providers yield a non-null object.
        val heartbeatSource = (provider as LazyProvider).get() as HeartbeatSource?
        val userAgentSource = (worker as LazyProvider).get() as UserAgentSource?
        if (heartbeatSource != null && userAgentSource != null) {
            val controller = heartbeatSource as HeartbeatController
            // When the heartbeat storage says one is due for the current time, a formatted date is
            // queued on its data store and 3 is returned; otherwise 1 is returned. Only a result
            // other than 1 adds the log-type and user-agent headers.
            val logType = synchronized(controller) {
                val currentTimeMillis = System.currentTimeMillis()
                val storage = controller.storageProvider.get() as HeartbeatStorage
                val shouldSend = synchronized(storage) {
                    storage.shouldSend(HeartbeatStorage.DEFAULT_KEY, currentTimeMillis)
                }
                if (shouldSend) {
                    synchronized(storage) {
                        val formattedDate = storage.formatDate(System.currentTimeMillis())
                        storage.dataStore.runAsync(com.appsflyer.d_2(2, storage, formattedDate))
                    }
                    3
                } else {
                    1
                }
            }
            if (logType != 1) {
                bundle.putString("Firebase-Client-Log-Type", Integer.toString(LogTypes.code(logType)))
                bundle.putString("Firebase-Client", userAgentSource.getUserAgent())
            }
        }
    }

    /**
     * Turns the checked exceptions thrown while populating the bundle into a failed Task, so
     * callers see every failure through the Task rather than through a throw.
     */
    fun sendMessage(
        bundle: Bundle,
        from: String,
        scope: String
    ): Task<*> {
        try {
            populateMessageBundle(bundle, from, scope)
        } catch (exception: InterruptedException) {
            return Tasks.forException<Bundle>(exception)
        } catch (exception: ExecutionException) {
            return Tasks.forException<Bundle>(exception)
        }
        return (delegate as Rpc)
            .send(bundle)
    }

    /**
     * Appends a failed batch to the stored failed events so it can be sent again later. An empty
     * batch is ignored.
     */
    fun restoreEvents(events: JSONArray) {
        val store_ = store as ConfigStore
        if (JsonHelper.isEmpty(events)) {
            return
        }
        var storedEvents = store_.getFailedEvents()
        // Trims the stored events before the new ones are appended
        if (storedEvents.length() > 1000) {
            val trimmedEvents = JSONArray()
            // For example, with 1200 stored events and 50 new ones, indices 50 to 999 are kept
            // (950 events), and appending gives 1000. A batch of 1000 or more keeps no stored
            // events at all.
            for (index in events.length() until 1000) {
                trimmedEvents.put(storedEvents.get(index))
            }
            storedEvents = trimmedEvents
        }
        for (index in 0 until events.length()) {
            storedEvents.put(events.get(index))
        }
        store_.setFailedEvents(storedEvents)
    }

    /**
     * Sends one batch of analytics events and returns the HTTP status. The request is built from
     * buildAnalyticsParams plus the events, and goes through a RequestExecutor bound to the
     * current identity session.
     */
    fun sendAnalyticsEvents(
        events: JSONArray,
        shouldPersistEvents: Boolean
    ): Int {
        val identityProvider = tracker as IdentityManager
        val store_ = store as ConfigStore

        // An empty batch returns 200 without any network call, so callers treat it as success.
        if (JsonHelper.isEmpty(events)) {
            return 200
        }

        try {
            SdkLog.debug(
                null,
                "analyticsMngr",
                if (shouldPersistEvents) "Syncing failed analytics events" else "Syncing analytics events"
            )
            val params = buildAnalyticsParams()
            params.put("e", events.toString())
            val headers = NetworkUtils.buildHeaders(
                holder as DeviceInfo,
                store_.platformId as String
            )
            val request = MultiCallback(12, headers, params)
            val url =
                "https://api.${store_.getHostDomain()}/events/v1/${store_.getSubdomain()}/websdk/"
            val api =
                ApiClient(
                    provider as HttpTransport,
                    url,
                    1
                )

            // The executor is told whether the identity source is a guest, and it receives the
            // current session.
            val requestEngineFactory = identityProvider.source
            val wrapper =
                RequestExecutor(
                    api,
                    identityProvider,
                    provider as HttpTransport,
                    requestEngineFactory is GuestIdentitySource,
                    requestEngineFactory.currentSession()
                )
            val response = wrapper.execute(request)
            val status = response.statusCode

            // When shouldPersistEvents is true, the batch already came from the failed-event
            // store, so it is not re-added; this avoids duplicates on a retry.
            if (status !in 200..299 && !shouldPersistEvents) {
                restoreEvents(events)
            }
            return status
        } catch (exception: SdkException) {
            SdkLog.error("analyticsMngr", "Failed to send the events", exception)
            val errorCode = SdkExceptionType.SESSION_EXPIRED
            val type = exception.type
            if (type == errorCode || type == SdkExceptionType.IDENTITY_FEATURE_NOT_ENABLED) {
                identityProvider.handleError(type)
            }
            if (!shouldPersistEvents) {
                restoreEvents(events)
            }
            throw exception
        }
    }

    /**
     * Builds the base parameters for an analytics request. Because later puts overwrite earlier
     * ones with the same key, the order of the puts decides which value wins.
     */
    fun buildAnalyticsParams(): HashMap<Any?, Any?> {
        val analyticsParams = HashMap<Any?, Any?>()
        val did = (holder as DeviceInfo).getDeviceId()

        // Identity attributes are renamed so that userId is sent as uid and userEmail as email.
        val attributeMapping = HashMap<String, String>()
        attributeMapping.put("userId", "uid")
        attributeMapping.put("userEmail", "email")

        val identityManager = (tracker as IdentityManager).source
        val identityAttributes = identityManager.mapAttributes(attributeMapping) as HashMap<Any?, Any?>
        // Empty attribute values are removed before merging, so a blank uid is not sent.
        Validation.removeEmptyValues(identityAttributes)
        analyticsParams.putAll(identityAttributes)

        val uid = identityAttributes.get("uid") as String?
        val store_ = store as ConfigStore
        // When legacy_event_ids holds JSON such as {"u1":"abc"} and the uid is "u1", id becomes
        // "abc". Any other uid yields an empty string, and id falls back to the device id.
        val canonicalUid = (store_.keyValueStore as com.facebook.a_2).a("legacy_event_ids")
        val resolvedAppId = if (!Validation.isNullOrEmpty(canonicalUid) && JsonHelper.isJson(canonicalUid)) {
            JSONObject(canonicalUid).optString(uid)
        } else {
            ""
        }

        analyticsParams.put("did", did)
        analyticsParams.put(
            "id",
            if (!Validation.isNullOrEmpty(resolvedAppId)) resolvedAppId else did
        )
        analyticsParams.put(
            "timestamp",
            System.currentTimeMillis().toString()
        )
        // The provider's metadata map is filled and then merged over the earlier keys. platform-id
        // is put last, so its value always wins.
        val sdkxFactory = delegate as MetadataProvider
        val metadataJson = sdkxFactory.metadata as HashMap<Any?, Any?>
        sdkxFactory.populate(metadataJson)
        analyticsParams.putAll(metadataJson)
        analyticsParams.put(
            "platform-id",
            store_.platformId as String?
        )
        return analyticsParams
    }

    /**
     * Returns the index entry for a URL when its file exists and has not expired; otherwise it
     * returns null. For an expired or missing asset, it also removes the file and the index entry.
     */
    fun getCachedAsset(url: String?): CacheData? {
        val sharedPreferencesProvider = provider as Lazy<*>
        val sharedPreferences = (sharedPreferencesProvider.value as PreferenceStore)
            .getString(
                url,
                null
            )
        if (sharedPreferences != null) {
            val cacheDataObj = JSONObject(sharedPreferences)
            val assetURL =
                cacheDataObj.optString("url", cacheDataObj.optString("assetURL", ""))
            val localFilePath =
                cacheDataObj.optString("localFilePath", "")
            // Expiry is the file's last-modified time plus timeToLive in milliseconds, so
            // rewriting the file extends its life.
            val timeToLive =
                cacheDataObj.optLong("timeToLive", 24 * 60 * 60L) * 1000
            val timeStamp =
                File(localFilePath).lastModified() + timeToLive
            val offerId = cacheDataObj.optString("offerId", "")
            val cacheData =
                CacheData(
                    assetURL,
                    localFilePath,
                    timeStamp,
                    offerId
                )
            val isAssetValid = timeStamp > System.currentTimeMillis() && File(
                localFilePath
            ).exists()
            if (!isAssetValid) {
                // An expired or missing asset is removed from disk and from the cache index
                val hasUrlExpired =
                    url!!.length != 0 && (sharedPreferencesProvider.value as PreferenceStore)
                        .contains(url)
                if (hasUrlExpired) {
                    val fileToDelete = localFilePath
                    // An empty path is skipped, so deletion never targets File("").
                    if (fileToDelete != null && fileToDelete.length != 0) {
                        deleteRecursively(File(fileToDelete))
                    }
                    (sharedPreferencesProvider.value as PreferenceStore).remove(
                        url
                    )
                    Logger.log("removeUrlCache -- key: $url")
                }
                return null
            }
            return cacheData
        } else {
            return null
        }
    }

    /**
     * Queues one asset download unless it is unnecessary. A null or empty URL reports false. A URL
     * that is already downloading, or that is cached and valid, reports true without starting a
     * new task.
     */
    fun enqueueDownload(
        url: String?,
        filePath: String?,
        timeToLive: Long,
        onCompletion: CompletionCallback?
    ) {
        val downloads = delegate as Vector<String>
        if (url == null || url.length == 0) {
            onCompletion?.invoke(false)
            return
        }
        if (downloads.contains(url)) {
            Logger.log("URL is already being downloaded: ".plus(url))
            onCompletion?.invoke(true)
            return
        }
        val cachedData = getCachedAsset(url)
        if (cachedData != null) {
            Logger.log("URL is already cached and valid: ".plus(url))
            onCompletion?.invoke(true)
            return
        }
        // The URL is recorded before the task is submitted, so a second call for the same URL made
        // meanwhile is reported as in progress. The single-thread executor runs downloads one at a
        // time, in submission order.
        downloads.add(url)
        val worker = worker as ExecutorService
        worker.submit(
            DownloadTask(
                this,
                url,
                onCompletion,
                timeToLive,
                filePath
            )
        )
    }

    /**
     * Returns a Task for the token of the given action. It reuses a cached token Task for the site
     * key or the "*" key, unless forceRefresh is true, in which case a new one is requested.
     */
    fun getRecaptchaToken(
        siteKey: String?,
        forceRefresh: Boolean?,
        action: RecaptchaAction
    ): Task<*> {
        var cachedKey: String? = siteKey
        var fallbackKey: String? = "*"

        if (zzac.zzc(cachedKey)) {
            cachedKey = "*"
        }

        // The first lookup uses the site key, or "*" when zzc accepts the key. On a miss,
        // fallbackKey becomes that key unless zzc accepts it, and a second lookup is tried.
        var cachedTask = getCachedTask(cachedKey)
        // forceRefresh must be non-null; a null value throws NullPointerException here.
        val requiresRefresh = forceRefresh!!

        if (requiresRefresh || cachedTask == null) {
            if (!zzac.zzc(cachedKey)) {
                fallbackKey = cachedKey
            }
            if (!requiresRefresh) {
                cachedTask = getCachedTask(fallbackKey)
            }
            if (requiresRefresh || cachedTask == null) {
                // A new token Task is built from the auth object's e and i with the
                // "RECAPTCHA_ENTERPRISE" name, then continued with a MultiCallback that is given
                // this object and fallbackKey.
                val authProvider = provider as FirebaseAuth
                val authorizationTask = authProvider.e
                    .zza(
                        authProvider.i,
                        "RECAPTCHA_ENTERPRISE"
                    )
                val actionExecutionTask = authorizationTask
                    .continueWithTask(MultiCallback(this, fallbackKey))
                cachedTask = actionExecutionTask as Task<Any?>
            }
        }
        // Whether cached or new, the token Task is chained through ActionContinuation for the
        // requested action.
        val finalTask = cachedTask!!.continueWithTask(ActionContinuation(this, action))
        return finalTask
    }

    /**
     * Reads the token-Task cache under the same lock object that holder holds. A missing key or a
     * null key returns null.
     */
    fun getCachedTask(cacheKey: String?): Task<Any?>? {
        synchronized(holder!!) {
            val cache = store as HashMap<Any?, Any?>
            return cache[cacheKey] as Task<Any?>?
        }
    }

    /**
     * Posts the push token with device and platform ids to the configured route, on the r_2's task
     * executor, through a PushTokenSyncTask. Any failure is logged and the method returns without
     * throwing.
     */
    fun syncPushToken(
        tokenEvent: IdentityManager,
        pushToken: String?,
        fcmData: MutableMap<Any?, Any?>,
        isLastKnownPushToken: Boolean,
        analyticsSdkDataManager: SdkDataManager
    ) {
        val pushTokenSyncStore = worker as PushSyncConfig
        val device = tracker as DeviceInfo
        // Sync stops when the device does not allow it or the token is empty. It also stops when
        // an identity exists but fcmData is empty.
        if (!device.shouldSyncPushToken() || Validation.isNullOrEmpty(pushToken) ||
            tokenEvent.source.hasIdentity() && Validation.isNullOrEmptyMap(fcmData)
        ) {
            SdkLog.error("pshTknManagr", "Error in syncing push token, preconditions failed.", null)
            return
        }

        val store_ = (pushTokenSyncStore.store as ConfigStore)
            .keyValueStore as com.facebook.a_2
        // The headers and the route come from the network_headers and push_token_sync_route values
        // of the a_2 store. If either is empty, or the app id or device id is, nothing is sent.
        val headersJson = store_.a("network_headers")
        val headers = JsonHelper.jsonToMap(headersJson)
        val route = store_.a("push_token_sync_route")
        val appId = (holder as ConfigStore).platformId as String?
        val deviceId = device.getDeviceId()

        if (Validation.isNullOrEmptyMap(headers) || Validation.isNullOrEmpty(route) ||
            Validation.isNullOrEmpty(appId) || Validation.isNullOrEmpty(deviceId)
        ) {
            SdkLog.error("pshTknManagr", "Error in reading network header and route data", null)
            return
        }

        try {
            // These keys are written into the caller's map, so the caller sees token, did and
            // platform-id added afterwards.
            fcmData.put("token", pushToken)
            fcmData.put("did", deviceId)
            fcmData.put("platform-id", appId)
            val request = MultiCallback(12, headers, fcmData)
            val client = delegate as HttpTransport
            val api = ApiClient(client, route, 1)
            val apiCall = MultiLambda(api, 27)
            val requestEngineFactory = tokenEvent.source
            val wrapper =
                RequestExecutor(
                    apiCall,
                    tokenEvent,
                    client,
                    requestEngineFactory is GuestIdentitySource,
                    requestEngineFactory.currentSession()
                )
            ((store as com.google.firebase.messaging.r_2).a_7 as TaskExecutor).execute(
                PushTokenSyncTask(
                    this,
                    wrapper,
                    request,
                    isLastKnownPushToken,
                    analyticsSdkDataManager,
                    tokenEvent
                )
            )
        } catch (exception: Exception) {
            // Errors from building the request or from queueing the task end here and are only
            // logged.
            SdkLog.error("pshTknManagr", "Error in syncing push token", exception)
        }
    }

    /**
     * Continues task with TaskCallback(this, 9), which runs on the executor given by ga_2(2).
     */
    fun wrapTask(task: Task<Any?>): Task<*> {
        return task.continueWith(ga_2(2), TaskCallback(this, 9))
    }

    /**
     * Maps a drawable resource id to the tint it should receive. The checks run in order, and the
     * first match wins; resources that match nothing return null.
     */
    fun getTintList(resId: Int, context: Context): ColorStateList? {
        if (resId == R.drawable.abc_edit_text_material) {
            return ContextResources.getColorStateList(context, R.color.abc_tint_edittext)
        }
        if (resId == R.drawable.abc_switch_track_mtrl_alpha) {
            return ContextResources.getColorStateList(context, R.color.abc_tint_switch_track)
        }
        if (resId == R.drawable.abc_switch_thumb_material) {
            // ColorStateList picks the first state spec that matches, so the order is disabled,
            // then checked, then the empty catch-all last.
            val states = arrayOfNulls<IntArray>(3)
            val colors = IntArray(3)
            val thumbColors = ThemeColors.getThemeAttrColorStateList(R.attr.colorSwitchThumbNormal, context)
            // A stateful theme color supplies its own disabled and default colors. Otherwise the
            // disabled color is derived from the theme attribute, and the plain attribute color is
            // used as the default.
            if (thumbColors != null && thumbColors.isStateful) {
                states[0] = ThemeColors.DISABLED_STATES
                colors[0] = thumbColors.getColorForState(states[0], 0)
                states[1] = ThemeColors.CHECKED_STATES
                colors[1] = ThemeColors.getThemeAttrColor(R.attr.colorControlActivated, context)
                states[2] = ThemeColors.EMPTY_STATES
                colors[2] = thumbColors.defaultColor
            } else {
                states[0] = ThemeColors.DISABLED_STATES
                colors[0] = ThemeColors.getDisabledThemeAttrColor(R.attr.colorSwitchThumbNormal, context)
                states[1] = ThemeColors.CHECKED_STATES
                colors[1] = ThemeColors.getThemeAttrColor(R.attr.colorControlActivated, context)
                states[2] = ThemeColors.EMPTY_STATES
                colors[2] = ThemeColors.getThemeAttrColor(R.attr.colorSwitchThumbNormal, context)
            }
            return ColorStateList(states, colors)
        }
        if (resId == R.drawable.abc_btn_default_mtrl_shape) {
            return buildButtonTintList(ThemeColors.getThemeAttrColor(R.attr.colorButtonNormal, context), context)
        }
        // Borderless buttons start from color 0, so only the pressed, focused and disabled states
        // get visible colors.
        if (resId == R.drawable.abc_btn_borderless_material) {
            return buildButtonTintList(0, context)
        }
        if (resId == R.drawable.abc_btn_colored_material) {
            return buildButtonTintList(ThemeColors.getThemeAttrColor(R.attr.colorAccent, context), context)
        }
        // The two spinner resources bypass the array checks and always get the spinner tint. All
        // other ids are tested against the store, provider and tracker arrays in that order.
        if (resId != R.drawable.abc_spinner_mtrl_am_alpha && resId != R.drawable.abc_spinner_textfield_background_material) {
            if (containsInt(store as IntArray, resId)) {
                return ThemeColors.getThemeAttrColorStateList(R.attr.colorControlNormal, context)
            }
            if (containsInt(provider as IntArray, resId)) {
                return ContextResources.getColorStateList(context, R.color.abc_tint_default)
            }
            if (containsInt(tracker as IntArray, resId)) {
                return ContextResources.getColorStateList(context, R.color.abc_tint_btn_checkable)
            }
            if (resId == R.drawable.abc_seekbar_thumb_material) {
                return ContextResources.getColorStateList(context, R.color.abc_tint_seek_thumb)
            }
            return null
        }
        return ContextResources.getColorStateList(context, R.color.abc_tint_spinner)
    }

    /**
     * Builds a Module. The holder, delegate, provider and tracker factories are called now. store
     * and worker are wrapped in new CachedFactory objects instead, so Module receives factories
     * for those two parts.
     */
    override fun createInstance(): Any? {
        val repository = (holder as CachedFactory).createInstance()
        val executorFactory = CachedFactory(MultiLambda(store as TaskExecutor, 28))
        val service = (delegate as CachedFactory).createInstance()
        val sourceFactory = CachedFactory(MultiLambda(worker as CachedFactory, 28))
        val loader = (provider as CachedFactory).createInstance()
        val providerPair = (tracker as CachedFactory).createInstance()
        return Module(
            repository as Repository,
            executorFactory,
            service as Service,
            sourceFactory,
            loader as Loader,
            providerPair as ProviderPair
        )
    }

    /**
     * Throws z_2 unless the type was declared with injectionType 2. Each accessor below follows
     * the same pattern against its own declared set before forwarding to the wrapped container.
     */
    override fun getDeferred(anInterface: QualifiedType?): DeferredRef? {
        if (!(delegate as Set<Any?>).contains(anInterface)) {
            throw androidx.fragment.app.z_2("Attempting to request an undeclared dependency Deferred<$anInterface>.")
        }
        return (tracker as DependencyContainer).getDeferred(anInterface)
    }

    override fun getProvider(anInterface: QualifiedType?): LazyProvider? {
        if (!(store as Set<Any?>).contains(anInterface)) {
            throw androidx.fragment.app.z_2("Attempting to request an undeclared dependency Provider<$anInterface>.")
        }
        return (tracker as DependencyContainer).getProvider(anInterface)
    }

    /**
     * Wraps the class in a QualifiedType and applies the same declared-deferred check.
     */
    fun getDeferredOf(anInterface: Class<*>?): DeferredRef? {
        return getDeferred(QualifiedType.of(anInterface))
    }

    override fun getProviderOf(anInterface: Class<*>?): LazyProvider? {
        return getProvider(QualifiedType.of(anInterface))
    }

    /**
     * Only types declared as providers with cardinality 2 pass this check.
     */
    override fun getSetProvider(anInterface: QualifiedType?): LazyProvider? {
        if (!(provider as Set<Any?>).contains(anInterface)) {
            throw androidx.fragment.app.z_2("Attempting to request an undeclared dependency Provider<Set<$anInterface>>.")
        }
        return (tracker as DependencyContainer).getSetProvider(anInterface)
    }

    override fun getInstanceOf(anInterface: QualifiedType?): Any? {
        if (!(holder as Set<Any?>).contains(anInterface)) {
            throw androidx.fragment.app.z_2("Attempting to request an undeclared dependency $anInterface.")
        }
        return (tracker as DependencyContainer).getInstanceOf(anInterface)
    }

    override fun getSetOf(anInterface: QualifiedType?): Set<*>? {
        if (!(worker as Set<Any?>).contains(anInterface)) {
            throw androidx.fragment.app.z_2("Attempting to request an undeclared dependency Set<$anInterface>.")
        }
        return (tracker as DependencyContainer).getSetOf(anInterface)
    }

    /**
     * Checks the class against the direct-instance set, which also holds EventPublisher when the
     * component publishes events.
     */
    override fun getComponent(anInterface: Class<*>?): Any? {
        if (!(holder as Set<Any?>).contains(QualifiedType.of(anInterface))) {
            val message = "Attempting to request an undeclared dependency $anInterface."
            throw androidx.fragment.app.z_2(message)
        }
        val component = (tracker as DependencyContainer).getComponent(anInterface)
        // Any component other than EventPublisher is returned as the container gave it. For
        // EventPublisher, a new RestrictedEventPublisher is returned in place of the container's
        // publisher.
        if (anInterface != EventPublisher::class.java) {
            return component
        }
        val publisher = component as EventPublisher
        return RestrictedEventPublisher()
    }

    companion object {
        /**
         * Applies a color filter for the tint. When no mode is given,
         * DrawableTinting.DEFAULT_TINT_MODE is used.
         */
        @JvmStatic
        fun tintDrawable(
            drawable: Drawable,
            tint: Int,
            tintMode: PorterDuff.Mode?
        ) {
            var tintMode = tintMode
            tintMode = tintMode ?: DrawableTinting.DEFAULT_TINT_MODE
            // mutate gives this drawable its own state, so the filter does not spread to other
            // drawables loaded from the same resource.
            drawable.mutate().setColorFilter(DrawableTinting.createTintFilter(tint, tintMode))
        }

        /**
         * Deletes a file, or a directory with everything below it, depth first. A null argument
         * does nothing.
         */
        @JvmStatic
        fun deleteRecursively(fileOrDirectory: File?) {
            if (fileOrDirectory == null) {
                return
            }
            if (fileOrDirectory.isDirectory) {
                // listFiles returns null on an I/O error, and in that case only the directory
                // itself is attempted.
                val children = fileOrDirectory.listFiles()
                if (children != null && children.size > 0) {
                    for (child in children) {
                        deleteRecursively(child)
                    }
                }
            }
            Logger.log("deleteFileOrDirectory: " + fileOrDirectory.absolutePath)
            // A directory can be deleted only once it is empty, so children are removed first. A
            // failed delete is ignored.
            fileOrDirectory.delete()
        }

        /**
         * Linear scan that reports whether the value appears anywhere in the array; an empty array
         * gives false.
         */
        @JvmStatic
        fun containsInt(
            ints: IntArray,
            i: Int
        ): Boolean {
            val values = ints
            val count = ints.size
            for (index in 0 until count) {
                if (values[index] == i) {
                    return true
                }
            }
            return false
        }

        /**
         * Builds a button tint with four states. Disabled uses the disabled form of
         * colorButtonNormal, pressed and focused use the highlight composited with the base color,
         * and the default uses the base color itself.
         */
        @JvmStatic
        fun buildButtonTintList(
            colorControlActivated: Int,
            context: Context?
        ): ColorStateList? {
            val highlightColor =
                ThemeColors.getThemeAttrColor(R.attr.colorControlHighlight, context)
            // The empty state set is last, because ColorStateList returns the first match and an
            // empty set matches every state.
            return ColorStateList(
                arrayOf<IntArray?>(
                    ThemeColors.DISABLED_STATES,
                    ThemeColors.PRESSED_STATES,
                    ThemeColors.FOCUSED_STATES,
                    ThemeColors.EMPTY_STATES
                ),
                intArrayOf(
                    ThemeColors.getDisabledThemeAttrColor(R.attr.colorButtonNormal, context),
                    ColorMixer.composite(
                        highlightColor,
                        colorControlActivated
                    ),
                    ColorMixer.composite(
                        highlightColor,
                        colorControlActivated
                    ),
                    colorControlActivated
                )
            )
        }

        /**
         * Builds a three-layer rating drawable from star bitmaps of the given dimension, laid out
         * so a progress bar can address the layers by their standard ids.
         */
        @JvmStatic
        fun createRatingDrawable(
            drawableResources: DrawableResources,
            context: Context,
            dimen: Int
        ): LayerDrawable {
            val dimension = context.resources.getDimensionPixelSize(dimen)
            val star = drawableResources.getDrawable(context, R.drawable.abc_star_black_48dp)
            val halfStar = drawableResources.getDrawable(context, R.drawable.abc_star_half_black_48dp)
            val backgroundStar: BitmapDrawable
            val progressStar: BitmapDrawable
            // A star already a BitmapDrawable of exactly the right size is reused as the
            // background, and its bitmap is wrapped again for progress. Otherwise the star is
            // drawn into a new square ARGB_8888 bitmap shared by both layers.
            if (star is BitmapDrawable && star.intrinsicWidth == dimension && star.intrinsicHeight == dimension) {
                backgroundStar = star
                progressStar = BitmapDrawable(backgroundStar.bitmap)
            } else {
                val progressStarBitmap =
                    Bitmap.createBitmap(
                        dimension,
                        dimension,
                        Bitmap.Config.ARGB_8888
                    )
                val progressStarBitmapCanvas =
                    Canvas(progressStarBitmap)
                star.setBounds(0, 0, dimension, dimension)
                star.draw(progressStarBitmapCanvas)
                backgroundStar = BitmapDrawable(progressStarBitmap)
                progressStar = BitmapDrawable(progressStarBitmap)
            }
            // Only the full-star progress layer repeats horizontally, so one star bitmap fills the
            // whole width.
            progressStar.setTileModeX(Shader.TileMode.REPEAT)
            var secondaryProgressStar: Drawable
            if (halfStar is BitmapDrawable && halfStar.intrinsicWidth == dimension && halfStar.intrinsicHeight == dimension) {
                secondaryProgressStar = halfStar
            } else {
                val secondaryProgressStarBitmap =
                    Bitmap.createBitmap(
                        dimension,
                        dimension,
                        Bitmap.Config.ARGB_8888
                    )
                val secondaryProgressStarBitmapCanvas =
                    Canvas(
                        secondaryProgressStarBitmap
                    )
                halfStar.setBounds(0, 0, dimension, dimension)
                halfStar.draw(secondaryProgressStarBitmapCanvas)
                secondaryProgressStar =
                    BitmapDrawable(
                        secondaryProgressStarBitmap
                    )
            }
            // The order is background, secondary progress, then progress on top. The ids set below
            // let progress bars find each layer.
            val ratingDrawable =
                LayerDrawable(
                    arrayOf<Drawable>(
                        backgroundStar,
                        secondaryProgressStar,
                        progressStar
                    )
                )
            ratingDrawable.setId(
                0,
                android.R.id.background
            )
            ratingDrawable.setId(
                1,
                android.R.id.secondaryProgress
            )
            ratingDrawable.setId(
                2,
                android.R.id.progress
            )
            return ratingDrawable
        }

        /**
         * Returns a new object with one key. With Android's JSONObject, a null value stores
         * nothing and leaves the object empty, and a null key throws JSONException.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun createJsonPair(
            str: String?,
            str2: String?
        ): JSONObject? {
            return JSONObject().put(
                str,
                str2
            )
        }
    }
}
