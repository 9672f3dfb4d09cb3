/*
 * Holds ten untyped fields that each method reinterprets by casting them to the type that method
 * needs. A field that holds the wrong type makes that method throw at the cast. The methods build
 * a service graph or an event record, schedule product-config work, parse and store fetched
 * key-values, read cached values, load variable diffs and variants, and post support and in-app
 * notifications. Variables flow from loadVariableDiffs through applyVariableDiffs into
 * downloadFileVariables. Stored in-app data flows from showStoredInAppNotification into
 * showInAppNotification, and any failure there is routed to resetInAppState. The in-app methods
 * share an AtomicBoolean in variants that keeps a notification from being prepared while another
 * is in progress.
 */
package ads.payload

import activation.ActivationListener
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import cache.ContentStore
import callbacks.DownloadCallback
import channels.ChannelCompat
import com.clevertap.android.sdk.CleverTapInstanceConfig
import com.facebook.a_2
import com.facebook.appevents.n_2
import com.facebook.internal.e0_2
import com.google.firebase.messaging.r_2
import com.ironsource.sdk.controller.a0_2
import compat.NotificationBuilder
import compat.NotificationManagerWrapper
import core.AnalyticsManager
import core.SwitchingProvider
import crypto.Crypt
import display.InAppDisplay
import download.FileDownloader
import events.EncodedPayload
import events.EventRecord
import executors.ExecutorFactory
import inapp.InAppException
import inapp.InAppNotification
import inapp.MediaUrlCollector
import inapp.StringConcat
import inject.CachedProvider
import inject.Factory
import inject.LazyValue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import jsonutil.JsonUtil
import log.SupportLog
import media.PrefetchCallback
import module.AppModule
import notifications.NotificationUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import productconfig.ProductConfigTask
import services.ServiceClient
import services.ServiceConfig
import services.ServiceDispatcher
import services.ServiceExecutor
import services.ServiceGraph
import services.ServiceLogger
import services.ServiceScheduler
import services.ServiceStore
import sharedprefs.PrefsReader
import startup.StartupListener
import status.StatusListener
import store.InAppEvents
import store.PrefsStore
import store.VariableStore
import task.BackgroundTask
import text.TextUtil
import util.StatusMapper
import vars.VariableUtils
import logging.LogTags

/**
 * Callers must set the fields to the types the called method expects. For example, variants is an
 * AtomicBoolean in the in-app methods, a mutable map in updateFromFetch, and is overwritten with a
 * list by loadVariants.
 */
class ProductConfigManager : Factory {

    /**
     * context is a CachedProvider in get(), a String in build(), a Context in the notification
     * methods, and the map of defaults in applyVariableDiffs.
     */
    @JvmField var context: Any? = null
    @JvmField var variablesMap: Any? = null
    @JvmField var prefs: Any? = null
    @JvmField var fileDownloader: Any? = null
    @JvmField var config: Any? = null
    @JvmField var storage: Any? = null
    @JvmField var metadata: Any? = null
    @JvmField var listener: Any? = null
    @JvmField var metadataStore: Any? = null
    @JvmField var variants: Any? = null

    // Builds the service graph; the other dependencies are only resolved and type-checked.
    override fun get(): Any {
        // Each required provider is unwrapped with get(). A null field or a non-provider value
        // makes the cast throw before any graph is built.
        val configValue = (context as CachedProvider).get()
        val module = variablesMap as AppModule?
        val moduleProvider = CachedProvider(SwitchingProvider(module, 28))
        val clientValue = (prefs as CachedProvider).get()
        val storeValue = (fileDownloader as CachedProvider).get()
        val lazyValue = (config as CachedProvider).get() as LazyValue?
        val schedulerValue = (storage as CachedProvider).get()
        val loggerValue = (metadata as CachedProvider).get()
        val executorValue = (listener as CachedProvider).get()
        val delegate = metadataStore as CachedProvider?
        val delegateProvider = CachedProvider(SwitchingProvider(delegate, 28))
        val dispatcherValue = (variants as CachedProvider).get()
        val defaultGraph = ServiceGraph.DEFAULT
        val serviceConfig = configValue as ServiceConfig?
        val serviceClient = clientValue as ServiceClient?
        val serviceStore = storeValue as ServiceStore?
        val scheduler = schedulerValue as ServiceScheduler?
        val logger = loggerValue as ServiceLogger?
        val executor = executorValue as ServiceExecutor?
        val dispatcher = dispatcherValue as ServiceDispatcher?
        return ServiceGraph(serviceConfig, moduleProvider, serviceClient, delegateProvider)
    }

    fun activateConfigs() {
        // Nothing is scheduled when the metadataStore's a_7 string is null or empty; initAsync
        // uses the same guard.
        if (TextUtils.isEmpty((metadataStore as r_2).a_7 as String?)) {
            return
        }

        // The job runs as the I/O task of the executor for config. The success listener is
        // attached before execute so that it is in place when the task finishes.
        val pctCache: BackgroundTask = ExecutorFactory.forConfig(config as CleverTapInstanceConfig).ioTask()
        pctCache.addOnSuccessListener(ActivationListener(this, 17))
        // ProductConfigTask is created with code 0 here and code 2 in initAsync.
        pctCache.execute("activateProductConfigs", ProductConfigTask(this, 0))
    }

    fun addMetadata(key: String?, value: String?) {
        // metadata must hold a HashMap. A null value raises IllegalStateException with the message
        // below. Writing an existing key overwrites its value.
        val autoMetadata = metadata as HashMap<String?, String?>?
            ?: throw IllegalStateException("Property \"autoMetadata\" has not been set")
        autoMetadata[key] = value
    }

    /**
     * Stores the given diffs and merges them into the default values.
     *
     * @param preset    the stored variable diffs.
     * @param variables the currently registered variables.
     */
    fun applyVariableDiffs(preset: HashMap<String, Any?>?, variables: HashMap<String, Any?>?) {
        // The log runs before the null check, so a call with null diffs is still recorded.
        logVariables("applyVariableDiffs() called with: diffs = [$preset]")

        if (preset != null) {
            // metadataStore keeps the raw diffs, and metadata receives context merged with them.
            // Both replace the previous values rather than accumulating across calls.
            metadataStore = preset
            metadata = VariableUtils.mergeHelper(context as HashMap<*, *>?, preset)
            logVariables("applyVariableDiffs: updated value of merged=[$metadata]")

            // variables must be non-null whenever preset is non-null; the !! throws otherwise.
            for ((key, _) in variables!!) {
                if ((variablesMap as ConcurrentHashMap<String, Any?>)[key] != null) {
                    throw ClassCastException()
                }
            }
        }
    }

    fun build(): EventRecord {
        // Collects each missing required field, each name prefixed by a space. For example, with
        // context and config null the message reads "Missing required properties: transportName
        // eventMillis". prefs, listener, variablesMap, metadataStore and variants are optional
        // here.
        var missing = if (context == null) " transportName" else ""
        if (fileDownloader == null) {
            missing = missing + " encodedPayload"
        }
        if (config == null) {
            missing = StringConcat.concat(missing, " eventMillis")
        }
        if (storage == null) {
            missing = StringConcat.concat(missing, " uptimeMillis")
        }
        if (metadata == null) {
            missing = StringConcat.concat(missing, " autoMetadata")
        }
        if (missing.isNotEmpty()) {
            throw IllegalStateException("Missing required properties:$missing")
        }
        // Arguments are positional: context is the transport name, fileDownloader is the payload,
        // config and storage are the two millisecond values, metadata is the map, and the last two
        // fields are byte arrays.
        return EventRecord(
            context as String?, prefs as Int?, fileDownloader as EncodedPayload?, config as Long?,
            storage as Long?, metadata as HashMap<*, *>?, listener as Int?, variablesMap as String?,
            metadataStore as ByteArray?, variants as ByteArray?
        )
    }

    fun parseKeyValues(json: JSONObject): HashMap<String, String> {
        // This local shadows the field and is used only to tag the log messages.
        val config = this.config as CleverTapInstanceConfig
        val map = HashMap<String, String>()
        val kvArray: JSONArray?
        try {
            // A missing or non-array "kv" throws here and returns an empty map. getJSONArray does
            // not return null, so the check below only guards against an empty array.
            kvArray = json.getJSONArray("kv")
        } catch (e: JSONException) {
            e0_2.o(LogTags.configTag(config), "ConvertServerJsonToMap failed", e)
            return map
        }
        if (kvArray != null && kvArray.length() > 0) {
            for (i in 0 until kvArray.length()) {
                try {
                    // Each entry is expected as an object with "n" and "v". A malformed entry is
                    // logged and skipped without stopping the loop, and entries with empty names
                    // are dropped. For a repeated name the last value wins, so entries a=1 then
                    // a=2 give {a=2}.
                    val entry = kvArray.get(i) as JSONObject?
                    if (entry != null) {
                        val name = entry.getString("n")
                        val value = entry.getString("v")
                        if (!TextUtils.isEmpty(name)) {
                            map[name] = value
                        }
                    }
                } catch (e: Exception) {
                    e0_2.o(LogTags.configTag(config), "ConvertServerJsonToMap failed", e)
                }
            }
        }
        return map
    }

    fun getActivatedFilePath(): String {
        // With config.a "acc" and store value "u1", the path is
        // "Product_Config_acc_u1/activated.json".
        return getCacheKey() + "/activated.json"
    }

    fun getCacheKey(): String {
        // A null a_7 is concatenated as the text "null" rather than rejected.
        return "Product_Config_" + (config as CleverTapInstanceConfig).a + "_" +
            ((metadataStore as r_2).a_7 as String?)
    }

    fun loadVariants() {
        try {
            // Reads "variantsForAbKey" from the store's named preferences, defaulting to the text
            // "[]", and decrypts it. A null decryption becomes an empty array. Any failure,
            // including malformed JSON, is logged and leaves variants unchanged.
            val store = storage as VariableStore
            val stored = PrefsReader.getString(
                store.context as Context?, store.prefsName as String?, "variantsForAbKey", "[]"
            )
            val decrypted = (store.crypt as Crypt).decrypt(stored)
            e0_2.a("VarCache loaded variants cache data:\n$decrypted")
            variants = JsonUtil.listFromJson(if (decrypted == null) JSONArray() else JSONArray(decrypted))
        } catch (e: Exception) {
            e0_2.c("variables", "Could not load variants", e)
        }
    }

    fun resetInAppState(capping: Long, ti: String?, tg: String?) {
        // Clears both stored in-app payloads and lowers the in-progress flag, so the next
        // showInAppNotification call passes its in-progress check. It then tracks "p_irf" with the
        // given capping and ids through the analytics manager in metadata.
        val store = prefs as PrefsStore
        store.putString("in_app_notification_data", "")
        store.putString("last_proactive_notification_data", "")
        (variants as AtomicBoolean).set(false)

        val eventData = InAppEvents.resetEventData(capping, ti, tg)
        InAppEvents.trackEvent(metadata as AnalyticsManager?, "p_irf", System.currentTimeMillis(), eventData)
    }

    fun loadVariableDiffs(onComplete: Function0<*>) {
        try {
            // A null diffs string skips parsing. Malformed JSON is logged and leaves preset null,
            // in which case applyVariableDiffs only logs.
            val variablePresetsJson = (storage as VariableStore).loadDiffs()
            var preset: HashMap<String, Any?>? = null

            if (variablePresetsJson != null) {
                try {
                    preset = JsonUtil.mapFromJson(JSONObject(variablePresetsJson)) as HashMap<String, Any?>?
                } catch (e: JSONException) {
                    e0_2.l("Error converting $variablePresetsJson from JSON", e)
                }
            }

            // Work on a copy of the registered variables
            val merged = HashMap<String, Any?>(variablesMap as ConcurrentHashMap<String, Any?>)
            applyVariableDiffs(preset, merged)

            // The download step runs even when no diffs were loaded. An exception anywhere in this
            // chain is logged below, and onComplete may then not be invoked.
            downloadFileVariables(merged, onComplete)

        } catch (e: Exception) {
            e0_2.c("variables", "Could not load variable diffs.\n", e)
        }
    }

    fun initAsync() {
        // Uses the same empty-a_7 guard as activateConfigs. StartupListener with code 15 and task
        // code 2 distinguish this job from activation.
        if (TextUtils.isEmpty((metadataStore as r_2).a_7 as String?)) return

        val pctCache: BackgroundTask = ExecutorFactory.forConfig(config as CleverTapInstanceConfig).ioTask()
        pctCache.addOnSuccessListener(StartupListener(this, 15))
        pctCache.execute("ProductConfig#initAsync", ProductConfigTask(this, 2))
    }

    /**
     * Locking on the manager keeps concurrent fetch responses from interleaving the clear and
     * putAll of variants.
     */
    @Synchronized
    fun updateFromFetch(json: JSONObject) {
        // The new values replace the old ones rather than merging: with old {a, b} and a response
        // holding only a, b disappears.
        val state: HashMap<String, String> = parseKeyValues(json)
        (variants as MutableMap<String, String>).clear()
        (variants as MutableMap<String, String>).putAll(state)

        e0_2.n(LogTags.configTag(config as CleverTapInstanceConfig), "Product Config: Fetched response:$json")
        var timestampInSeconds: Int?
        try {
            // A "ts" that is missing or not an Int, such as a Long or a string, is logged and
            // treated as absent, leaving the store untouched.
            timestampInSeconds = json.get("ts") as Int?
        } catch (t: Exception) {
            e0_2.o(LogTags.configTag(config as CleverTapInstanceConfig), "ParseFetchedResponse failed", t)
            timestampInSeconds = null
        }
        if (timestampInSeconds != null) {
            val store = metadataStore as r_2
            // Seconds are converted to milliseconds in Long arithmetic, so 2000000000 s becomes
            // 2000000000000 ms without Int overflow.
            val timestamp = timestampInSeconds * 1000L
            // The store lock keeps the comparison with c() and the write to d together. A value is
            // written, followed by o(), only when it is non-negative and differs from c().
            synchronized(store) {
                val lastTimestamp = store.c()
                if (timestamp >= 0L && lastTimestamp != timestamp) {
                    (store.d as MutableMap<String, String>)["ts"] = timestamp.toString()
                    store.o()
                }
            }
        }
    }

    fun handleStatus(status: Int) {
        val statusListener = listener as StatusListener?
        if (status != 0) {
            val ordinal = StatusMapper.ordinal(status)
            if (ordinal != 0) {
                if (ordinal == 1) {
                    return
                }
                if (ordinal == 2) {
                    return
                }
            } else {
                // The listener has no work to do for this state
            }
        }
    }

    fun applyArpValues(json: JSONObject) {
        // Only numeric values under "rc_n" or "rc_w", matched in any case, are passed on with the
        // key as received. Fractions are truncated, so 4.9 becomes 4. Other keys and non-numbers
        // are ignored, and a failure on one key is logged while the loop continues.
        val store = metadataStore as r_2
        val arpConfig = store.b as CleverTapInstanceConfig
        val iterator = json.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            try {
                if (!TextUtils.isEmpty(key)) {
                    val obj = json.get(key)
                    if (obj is Number) {
                        val arpValue: Int = obj.toDouble().toInt()
                        if ("rc_n".equals(key, ignoreCase = true) || "rc_w".equals(key, ignoreCase = true)) {
                            store.n(arpValue, key)
                        }
                    }
                }
            } catch (t: Exception) {
                e0_2.o(LogTags.configTag(arpConfig), "Product Config setARPValue failed", t)
            }
        }
    }

    fun showSupportNotification(
        cls: Class<*>,
        message: String?
    ) {
        // context must be an Android Context and prefs a PrefsStore here.
        val context: Context = this.context as Context
        val prefs = this.prefs as PrefsStore
        var channelId: String? = (prefs.preferences as a_2).a("notificationChannelId")
        val soundId = prefs.getInt("notificationSoundId")

        // Below Android O the channel id is blank, since channels do not exist there. On O and
        // above with no stored id, the channel ChannelCompat returns is created when absent, or
        // otherwise gets the sound from notificationSoundId, and "In-app Support" is used. With a
        // stored id, that channel is deleted if present and the stored id is kept.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            channelId = ""
        } else if (TextUtil.isEmpty(channelId)) {
            val notificationManager: NotificationManager? = n_2.m(context)
            if (notificationManager != null) {
                val defaultSoundUri: Uri? = NotificationUtil.soundUri(soundId, context)
                val notificationChannel: NotificationChannel? = ChannelCompat.getChannel(notificationManager)
                if (notificationChannel == null) {
                    val newChannel: NotificationChannel = ChannelCompat.createChannel()
                    ChannelCompat.initChannel(newChannel)
                    ChannelCompat.applyDefaults(newChannel)
                    ChannelCompat.applyVisibility(newChannel)
                    if (defaultSoundUri != null) {
                        newChannel.setSound(defaultSoundUri, AudioAttributes.Builder().build())
                    }
                    notificationManager.createNotificationChannel(newChannel)
                } else if (defaultSoundUri != null) {
                    notificationChannel.setSound(defaultSoundUri, AudioAttributes.Builder().build())
                }
            }
            // This id is set even when no NotificationManager was available.
            channelId = "In-app Support"
        } else {
            val notificationManager: NotificationManager? = n_2.m(context)
            if (notificationManager != null && ChannelCompat.getChannel(notificationManager) != null) {
                ChannelCompat.deleteChannel(notificationManager)
            }
        }

        val contentStore = variablesMap as ContentStore

        var smallIcon = prefs.getInt("notificationIcon")
        val largeIcon = prefs.getInt("notificationLargeIcon")
        val notificationSoundId = prefs.getInt("notificationSoundId")
        val title = contentStore.getTitle()
        var body = message
        if (!TextUtil.isNotEmpty(body)) {
            body = ""
        }
        SupportLog.debug(
            null, "SDKXNotif",
            "Creating Support notification :\n Title : $title"
        )
        // The app logo is preferred and the app icon is used when the logo is 0. This id replaces
        // a small icon that is 0 or whose resource cannot be found.
        var appIconId: Int = context.applicationInfo.logo
        if (appIconId == 0) {
            appIconId = context.applicationInfo.icon
        }

        if (smallIcon != 0) {
            try {
                if (context.resources.getResourceName(smallIcon) == null) {
                    smallIcon = appIconId
                }
            } catch (nfe: Resources.NotFoundException) {
                smallIcon = appIconId
            }
        } else {
            smallIcon = appIconId
        }

        var bmLargeIcon: Bitmap? = null
        // The large icon is optional: a 0 or unresolvable id leaves bmLargeIcon null, and the
        // notification is posted without one.
        if (largeIcon != 0) {
            try {
                val largeIconName: String? =
                    context.resources.getResourceName(largeIcon)
                if (largeIconName != null) {
                    bmLargeIcon = BitmapFactory.decodeResource(context.resources, largeIcon)
                }
            } catch (nfe: Resources.NotFoundException) {
            }
        }

        // The extras mark the launch as coming from this notification. FLAG_ACTIVITY_NEW_TASK is
        // needed to start an activity from a non-activity context.
        val intent = Intent(context, cls)
        intent.putExtra("SERVICE_MODE", "WEBCHAT_SERVICE_FLAG")
        intent.putExtra("source", "notification")
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // Request code 50 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for the
        // same target. FLAG_IMMUTABLE satisfies the explicit mutability flag that newer Android
        // versions require.
        val pIntent = PendingIntent.getActivity(
            context,
            50,
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notificationBuilder = NotificationBuilder(context, channelId)
        notificationBuilder.notification.icon = smallIcon
        notificationBuilder.contentTitle = NotificationBuilder.limitLength(title)
        notificationBuilder.contentText = NotificationBuilder.limitLength(body)

        notificationBuilder.contentIntent = pIntent
        // FLAG_AUTO_CANCEL dismisses the notification when tapped.
        notificationBuilder.setFlag(Notification.FLAG_AUTO_CANCEL, true)

        if (bmLargeIcon != null) {
            notificationBuilder.setLargeIcon(bmLargeIcon)
        }

        // The sound is resolved again from the stored id. A null result falls back to all system
        // defaults.
        val notificationSound: Uri? = NotificationUtil.soundUri(notificationSoundId, context)
        if (notificationSound == null) {
            notificationBuilder.setDefaults(Notification.DEFAULT_ALL)
        } else {
            notificationBuilder.setSound(notificationSound)
            // A custom sound keeps the default vibration and lights without the default sound.
            notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)
        }

        // build() may return null, in which case nothing is posted.
        val notification: Notification? = notificationBuilder.build()
        SupportLog.debug(null, "notifMngr", "Notification built, trying to post now.")
        val name = cls.name
        if (notification == null) {
            SupportLog.debug(null, "AppUtil", "notification is null, not showing.")
            return
        }

        val notificationManager: NotificationManager? = n_2.m(context)
        if (notificationManager == null) {
            SupportLog.debug(null, "AppUtil", "NotificationManager is null, not showing.")
            return
        }

        try {
            var notificationsEnabled = true
            //check if it is disabled from app setting
            try {
                // If this check throws, notificationsEnabled stays true and posting proceeds.
                notificationsEnabled = NotificationManagerWrapper(context).manager.areNotificationsEnabled()
            } catch (e: Exception) {
                SupportLog.error("AppUtil", "Error checking notification permission", e)
            }

            SupportLog.debug(null, "AppUtil", "areNotificationAllowed : $notificationsEnabled")
            if (notificationsEnabled) {
                // if notifications not disabled from app setting
                val tag: String = "hsft_notification_tag_$name"

                SupportLog.debug(null, "AppUtil", "Showing notification : Tag : $tag")
                notificationManager.notify(tag, 121, notification)
            }
        } catch (e: Exception) {
            SupportLog.error("AppUtil", "Error showing notification", e)
        }
    }

    fun showStoredInAppNotification(isUserAction: Boolean) {
        val prefs = this.prefs as PrefsStore

        // Empty stored data and data that fails isValidData both return without changing any
        // state.
        val storedInAppNotificationData = (prefs.preferences as a_2).a("in_app_notification_data")
        if (TextUtil.isEmpty(storedInAppNotificationData)) {
            SupportLog.debug(null, "notifMngr", "No in-notification present in storage ")
            return
        }
        if (!InAppEvents.isValidData(storedInAppNotificationData)) {
            SupportLog.error(
                "notifMngr",
                "Not showing in-app notification from storage, Invalid data",
                null
            )
            return
        }
        try {
            // A parse or display failure resets the stored in-app state. An InAppException
            // supplies its own capping and ids, and any other exception resets with 0 and empty
            // strings. showInAppNotification wraps all its errors in InAppException, so its
            // failures take the first branch.
            val inAppNotification = NotificationUtil.parseInApp(prefs, JSONObject(storedInAppNotificationData))
            SupportLog.debug(
                null,
                "notifMngr",
                "Preparing to show stored in-app notification, id " + TextUtil.safeString(inAppNotification.id)
            )
            showInAppNotification(
                inAppNotification,
                isUserAction
            )
        } catch (e: InAppException) {
            resetInAppState(
                e.capping,
                e.ti,
                e.tg
            )
            SupportLog.error(
                "notifMngr",
                "Error in handling stored in-app notification ",
                e
            )
        } catch (t: Exception) {
            resetInAppState(
                0L,
                "",
                ""
            )
            SupportLog.error(
                "notifMngr",
                "Error in showing stored in-app notification ",
                t
            )
        }
    }

    /**
     * A raised flag in variants rejects the call, so only one in-app notification is prepared at a
     * time until the flag is cleared, as resetInAppState does.
     */
    @Synchronized
    fun showInAppNotification(inAppNotification: InAppNotification, isUserAction: Boolean) {
        try {
            if ((variants as AtomicBoolean).get()) {
                SupportLog.debug(
                    null,
                    "notifMngr",
                    "In app notification already in progress"
                )
                return
            }
            val display = InAppDisplay.STANDARD
            // Expiry is acted on only when metadata is set; without it, an expired notification
            // goes on to prefetch. When expired, "p_iex" is tracked, n_2.b receives the id, both
            // stored payloads are cleared, and the flag is left unchanged.
            if (inAppNotification.expiresAt < System.currentTimeMillis() && metadata != null) {
                SupportLog.debug(
                    null,
                    "notifMngr",
                    "In-App notification is expired, id " + TextUtil.safeString(inAppNotification.id)
                )
                InAppEvents.trackEvent(
                    metadata as AnalyticsManager?,
                    "p_iex",
                    System.currentTimeMillis(),
                    InAppEvents.eventData(inAppNotification)
                )
                n_2.b(context as Context?, inAppNotification.id)
                (prefs as PrefsStore).putString("in_app_notification_data", "")
                (prefs as PrefsStore).putString("last_proactive_notification_data", "")
                return
            }
            (variants as AtomicBoolean).compareAndSet(false, true)

            // Collecting into a HashSet means a URL that appears several times in the media is
            // requested once.
            val fileUrls = HashSet<Any?>()
            MediaUrlCollector.collectUrls(
                inAppNotification.media,
                fileUrls
            )
            (storage as VariableStore).prefetchFiles(
                fileUrls,
                PrefetchCallback(this, isUserAction, inAppNotification, display)
            )

        } catch (e: Exception) {
            // Every failure, including a wrong type in variants or storage, is rethrown as
            // InAppException carrying the notification, which showStoredInAppNotification uses to
            // reset state.
            throw InAppException(e.message, inAppNotification, e)
        }
    }

    /**
     * Downloads the file resources for a list of variables and runs the completion
     * callback once those requests are done.
     *
     * @param variables hashmap of variables
     * @param onComplete the callback to run on completion.
     */
    fun downloadFileVariables(variables: HashMap<String, Any?>, onComplete: Function0<*>) {
        // An empty registry returns without invoking onComplete.
        if (variables.isEmpty()) {
            logVariables("There are no variables registered by the client. Not downloading files & posting global callbacks")
            return
        }
        val unavailableFilesStringBuilder = StringBuilder("Skipped these file vars cause urls are not present :\n")
        val urlStringBuilder = StringBuilder("Adding these files to download :\n")

        val urlList = ArrayList<Any?>()
        for ((key, _) in variables) {
            if ((variablesMap as ConcurrentHashMap<String, Any?>)[key] != null) {
                throw ClassCastException()
            }
        }
        logVariables(unavailableFilesStringBuilder.toString())
        logVariables(urlStringBuilder.toString())

        // Nothing to download: complete right away
        if (urlList.isEmpty()) {
            onComplete.invoke()
            return
        }
        (fileDownloader as FileDownloader).downloadFiles(
            urlList, a0_2(onComplete, 11), DownloadCallback(6), DownloadCallback(7)
        )
    }

    companion object {
        @JvmStatic
        fun readStoredValues(manager: ProductConfigManager, cachedFileName: String?): HashMap<String, String> {
            // The cached file is read through the ContentStore held in fileDownloader. A read
            // failure or malformed JSON returns an empty map.
            val config = manager.config as CleverTapInstanceConfig
            val valuesMap: HashMap<String, String> = HashMap()
            val storedValues: String?
            try {
                storedValues = (manager.fileDownloader as ContentStore).readFile(cachedFileName)

                e0_2.n(
                    LogTags.configTag(config),
                    "GetStoredValues reading file success:[ $cachedFileName]--[Content]$storedValues"
                )
            } catch (e: java.lang.Exception) {
                e0_2.o(
                    LogTags.configTag(config),
                    "GetStoredValues reading file failed",
                    e
                )
                return valuesMap
            }
            if (!TextUtils.isEmpty(storedValues)) {
                val json: JSONObject
                try {
                    json = JSONObject(storedValues)
                } catch (e: java.lang.Exception) {
                    e0_2.o(
                        LogTags.configTag(config),
                        "GetStoredValues failed due to malformed json",
                        e
                    )
                    return valuesMap
                }

                val keys = json.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    var value: String? = null
                    if (!TextUtils.isEmpty(key)) {
                        try {
                            // Each top-level value is kept as its toString form, so
                            // {"a":1,"b":true} yields a="1" and b="true". Empty keys and values
                            // whose text is empty are dropped.
                            val obj: Any? = json.get(key)
                            value = obj.toString()
                        } catch (e: java.lang.Exception) {
                            e0_2.o(
                                LogTags.configTag(config),
                                "GetStoredValues failed for key $key while parsing json",
                                e
                            )
                        }
                        if (!TextUtils.isEmpty(value)) {
                            valuesMap[key] = value!!
                        }
                    }
                }
            }
            return valuesMap
        }

        @JvmStatic
        fun logVariables(log: String?) {
            e0_2.b("variables", log)
        }
    }

}
