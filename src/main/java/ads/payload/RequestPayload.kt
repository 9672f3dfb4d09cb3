/*
 * Builds the JSON body for SDK requests. The constructor fills appInfo with app metadata and
 * creates the regs and user holders. It then waits for the advertising ID task and only after that
 * builds the sdk and device info. Later, toJson reads these fields and nests them under the app,
 * device, regs, sdk and user keys, with the session id and timestamp at top level. The constructor
 * can block on that task, so building an instance takes at least as long as the task does.
 */
package ads.payload

import app.analytics.UserAnalytics
import app.cache.AppInfo
import app.cache.Logger
import app.cache.LoggerFactory
import app.cache.SdkConstants
import app.prefs.PrefsHolder
import app.task.AdIdTask
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

open class RequestPayload {
    /**
     * Filled once in init. toJson copies its fields under "app"; for example, context becomes "id"
     * and variants.tag becomes publisher.cp.
     */
    val appInfo: ProductConfigManager
    /**
     * Set in init to a random UUID string and sent as the top-level "id", so each instance carries
     * a new id.
     */
    var sessionId: String = ""
    /**
     * Holds Unix time in whole seconds once init has run; -1 is only the value before that.
     */
    var timestamp: Long = -1L
    val regs: TaggedHolder
    val user: TaggedHolder
    var sdk: SdkInfo? = null
    var device: DeviceInfo2? = null

    /**
     * Read from LoggerFactory once per instance, during construction.
     */
    val hostUrl: String =
        LoggerFactory.getInstance().getHostURL("TJC_OPTION_SERVICE_URL")

    init {
        this.appInfo = ProductConfigManager().apply {
            variants = Publisher(0)
            // Becomes an empty string when no prefs object exists or the key is missing.
            context = PrefsHolder.prefs?.getString("pref_app_id", "") ?: ""
            variablesMap = SdkConstants.idfi
            prefs = SdkConstants.auid
            fileDownloader = AppInfo.appVersionName
            config = AppInfo.packageName
            storage = AppInfo.versionName
            // versionCode is turned into a string; a null versionCode stays null.
            metadata = AppInfo.versionCode?.toString()
            logger = AppInfo.platformName
            metadataStore = AppInfo.appCategory
        }

        this.sessionId = UUID.randomUUID().toString()
        // Integer division drops the milliseconds, so 12_345 ms becomes 12 s.
        this.timestamp = System.currentTimeMillis() / 1000
        // toJson casts the regs slots to Boolean or String, and the user slots to String, Int,
        // List and UserAnalytics. Any value stored in these holders must match those casts.
        this.regs = (TaggedHolder(1))
        this.user = (TaggedHolder(2))

        // Blocks until the advertising ID lookup has finished
        try {
            // If there is no context or the executor value is null, nothing is submitted and get()
            // is skipped. Otherwise get() waits for the task with no timeout.
            LoggerFactory.getInstance().getContext()?.let {
                SdkConstants.executor.value?.submit(AdIdTask(it, 2))
            }?.get()
        } catch (e: Exception) {
            // Any failure, including the task's own exception wrapped by get(), is only logged,
            // and construction carries on.
            Logger.error("Error fetching advertising ID: ${e.message}")
        }
        // Created after the wait, so anything the task stored before it finished is already in
        // place. SdkInfo receives the same seconds timestamp as the top-level field.
        this.sdk = SdkInfo(timestamp)
        this.device = (DeviceInfo2())
    }

    /**
     * Creates body for SDK requests
     * @return [JSONObject]
     * @throws [JSONException] if a value can't be put into the JSON
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val appJson = JSONObject()
        JsonUtils.put(appJson, "id", appInfo.context)
        JsonUtils.put(appJson, "unityads_idfi", appInfo.variablesMap)
        JsonUtils.put(appJson, "auid", appInfo.prefs)
        JsonUtils.put(appJson, "version", appInfo.fileDownloader)
        JsonUtils.put(appJson, "pkg_id", appInfo.config)
        JsonUtils.put(appJson, "version_build", appInfo.metadata)
        JsonUtils.put(appJson, "group_id", appInfo.logger)
        JsonUtils.put(appJson, "category", appInfo.metadataStore)

        val appPublisherJson = JSONObject()
        // The publisher object holds only the tag from appInfo.variants.
        JsonUtils.put(appPublisherJson, "cp", appInfo.variants.tag)
        JsonUtils.put(appJson, "publisher", appPublisherJson)

        // A local var assigned inside the let lambda cannot be smart cast, which is why !! is
        // repeated below. It stays null when device is null, and the device key is then left out.
        var deviceJson: JSONObject? = null
        device?.let { d ->
            deviceJson = JSONObject()
            JsonUtils.put(deviceJson!!, "name", d.name)
            JsonUtils.put(deviceJson!!, "type", d.type)
            JsonUtils.put(deviceJson!!, "volume", d.volume)
            JsonUtils.put(deviceJson!!, "battery", d.battery)
            JsonUtils.put(deviceJson!!, "brightness", d.brightness)
            JsonUtils.put(deviceJson!!, "display_w", d.displayW)
            JsonUtils.put(deviceJson!!, "display_h", d.displayH)
            JsonUtils.put(deviceJson!!, "display_d", d.displayD)
            JsonUtils.put(
                deviceJson!!,
                "connection_type",
                d.connectionType
            )
            JsonUtils.put(
                deviceJson!!,
                "connection_subtype", d.connectionSubtype
            )
            JsonUtils.put(
                deviceJson!!,
                "managed_device_id", d.managedDeviceId
            )
            // The geo object holds only the country code.
            val deviceGeoJson = JSONObject()
            JsonUtils.put(
                deviceGeoJson, "country_code",
                d.geo.countryCode
            )
            JsonUtils.put(deviceJson!!, "geo", deviceGeoJson)
            val deviceInfoJson = JSONObject()
            val deviceInfo = d.deviceInfo
            JsonUtils.put(
                deviceInfoJson, "name",
                deviceInfo.platformName
            )
            JsonUtils.put(
                deviceInfoJson, "version",
                deviceInfo.osVersion
            )
            JsonUtils.put(
                deviceInfoJson, "language_code",
                deviceInfo.language
            )
            JsonUtils.put(
                deviceInfoJson, "timezone",
                deviceInfo.timeZone
            )
            JsonUtils.put(
                deviceInfoJson, "theme",
                deviceInfo.uiTheme
            )
            JsonUtils.put(
                deviceInfoJson, "advertising_id",
                deviceInfo.accountId
            )
            JsonUtils.put(
                deviceInfoJson, "ad_tracking_enabled",
                deviceInfo.hasAccount
            )
            JsonUtils.put(
                deviceInfoJson, "store",
                deviceInfo.sdkVersion
            )
            JsonUtils.put(
                deviceInfoJson, "store_view",
                deviceInfo.debugEnabled
            )
            // The android object is nested inside os, which is nested inside device, giving the
            // path device.os.android.
            val deviceAndroidJson = JSONObject()
            val platformInfo = deviceInfo.platformInfo
            JsonUtils.put(
                deviceAndroidJson, "android_id",
                platformInfo.androidId
            )
            JsonUtils.put(
                deviceAndroidJson, "manufacturer",
                platformInfo.manufacturer
            )
            JsonUtils.put(
                deviceAndroidJson, "app_set_id",
                platformInfo.appSetId
            )
            JsonUtils.put(
                deviceAndroidJson,
                "device_gps_version", platformInfo.deviceGpsVersion
            )
            JsonUtils.put(
                deviceAndroidJson,
                "packaged_gps_version", platformInfo.packagedGpsVersion
            )
            JsonUtils.put(
                deviceAndroidJson,
                "ad_id_check_disabled",
                platformInfo.adIdCheckDisabled
            )
            JsonUtils.put(
                deviceAndroidJson,
                "legacy_id_fallback_allowed", platformInfo.legacyIdFallbackAllowed
            )
            JsonUtils.put(
                deviceAndroidJson, "optout_adid",
                platformInfo.optoutAdid
            )
            JsonUtils.put(
                deviceAndroidJson, "installer",
                platformInfo.installer
            )
            JsonUtils.put(
                deviceAndroidJson, "pkg_sign",
                platformInfo.pkgSign
            )
            JsonUtils.put(
                deviceAndroidJson,
                "screen_layout_size",
                platformInfo.screenLayoutSize
            )
            JsonUtils.put(
                deviceAndroidJson, "avail_disk",
                platformInfo.availDisk
            )
            JsonUtils.put(
                deviceAndroidJson, "total_disk",
                platformInfo.totalDisk
            )
            JsonUtils.put(
                deviceAndroidJson, "target_sdk",
                platformInfo.targetSdk
            )
            JsonUtils.put(
                deviceAndroidJson, "min_sdk",
                platformInfo.minSdk
            )
            JsonUtils.put(
                deviceAndroidJson,
                "ad_unit_theme_changed",
                platformInfo.adUnitThemeChanged
            )
            JsonUtils.put(
                deviceAndroidJson, "web_theme_changed",
                platformInfo.webThemeChanged
            )
            JsonUtils.put(deviceInfoJson, "android", deviceAndroidJson)
            JsonUtils.put(deviceJson!!, "os", deviceInfoJson)
            // carriers is always an array with exactly one element, built from d.carrier.
            val carrierArray = JSONArray()
            val carrier = d.carrier
            val carrierJson = JSONObject()
            JsonUtils.put(
                carrierJson, "carrier_name",
                carrier.carrierName
            )
            JsonUtils.put(
                carrierJson, "carrier_name_sim",
                carrier.carrierNameSim
            )
            JsonUtils.put(
                carrierJson, "country_sim",
                carrier.countrySim
            )
            JsonUtils.put(
                carrierJson, "carrier_country_code",
                carrier.carrierCountryCode
            )
            // The codes are sent as numbers: "310" becomes 310, "01" becomes 1, and an empty or
            // non-numeric string becomes null.
            JsonUtils.put(
                carrierJson, "mobile_country_code",
                carrier.mobileCountryCode?.toIntOrNull()
            )
            JsonUtils.put(
                carrierJson, "mobile_network_code",
                carrier.mobileNetworkCode?.toIntOrNull()
            )
            carrierArray.put(carrierJson)
            JsonUtils.put(deviceJson!!, "carriers", carrierArray)
        }

        // Each cast throws ClassCastException if its slot holds another type; a null slot passes
        // through as null.
        val regsJson = JSONObject()
        JsonUtils.put(
            regsJson, "below_consent_age",
            regs.first as Boolean?
        )
        JsonUtils.put(regsJson, "gdpr", regs.second as Boolean?)
        JsonUtils.put(regsJson, "cgdpr", regs.label as String?)
        JsonUtils.put(regsJson, "us_privacy", regs.third as String?)
        // A null consent value is sent as false instead of null.
        JsonUtils.put(
            regsJson, "package_usage_stats_consent",
            regs.fourth as Boolean? ?: false
        )

        // sdkJson is null when sdk is null, and the sdk key is then omitted.
        val sdkJson = sdk?.let { s ->
            JSONObject().apply {
                JsonUtils.put(this, "debug", s.debug)
                JsonUtils.put(this, "verifier", s.verifier)
                JsonUtils.put(this, "type", s.type)
                JsonUtils.put(this, "installed", s.installed)
                JsonUtils.put(this, "plugin", s.plugin)
                JsonUtils.put(this, "test_id", s.testId)
                JsonUtils.put(this, "install_id", s.installId)
                JsonUtils.put(this, "version", s.version)
                JsonUtils.put(this, "revision", s.revision)
                JsonUtils.put(this, "bridge_version", s.bridgeVersion)
                val session = s.session
                val sessionJson = JSONObject()
                JsonUtils.put(sessionJson, "id", session.id)
                JsonUtils.put(sessionJson, "last_length", session.lastLength)
                JsonUtils.put(sessionJson, "last_at", session.lastAt)
                JsonUtils.put(sessionJson, "total_count", session.totalCount)
                JsonUtils.put(sessionJson, "total_length", session.totalLength)
                JsonUtils.put(sessionJson, "duration", session.duration)
                JsonUtils.put(sessionJson, "fq7", session.fq7)
                JsonUtils.put(sessionJson, "fq30", session.fq30)
                JsonUtils.put(this, "session", sessionJson)
            }
        }

        val userJson = JSONObject()
        JsonUtils.put(userJson, "id", user.label as String?)
        // The segment and level slots must hold Int and the tags slot a List, or the casts throw.
        JsonUtils.put(userJson, "segment", user.first as Int?)
        JsonUtils.put(userJson, "level", user.fourth as Int?)
        JsonUtils.put(userJson, "tags", JSONArray(user.second as List<*>?))
        // These are non-null casts. A null or mistyped third slot, or a secondary value that is
        // not a TaggedHolder, makes toJson throw instead of skipping analytics.
        val userAnalytics = user.third as UserAnalytics
        val analyticsJson = JSONObject()
        JsonUtils.put(analyticsJson, "uptime", userAnalytics.primary)
        val analyticsIn = userAnalytics.secondary as TaggedHolder
        val analyticsInJson = JSONObject()
        // The purchase fields come from fixed slots: label holds the currency, first the total
        // price, second the last price, third the time and fourth the count.
        JsonUtils.put(analyticsInJson, "currency_code", analyticsIn.label as String?)
        JsonUtils.put(analyticsInJson, "total_price", analyticsIn.first as Double?)
        JsonUtils.put(analyticsInJson, "last_at", analyticsIn.third as Long?)
        JsonUtils.put(analyticsInJson, "last_price", analyticsIn.second as Double?)
        JsonUtils.put(analyticsInJson, "total_count", analyticsIn.fourth as Int?)
        JsonUtils.put(analyticsJson, "purchase", analyticsInJson)
        JsonUtils.put(userJson, "analytics", analyticsJson)

        // putOpt skips null values, so device and sdk appear only when present. timestamp is
        // written with put and is always included.
        return JSONObject().apply {
            this.putOpt("id", this@RequestPayload.sessionId)
            this.putOpt("app", appJson)
            this.putOpt("device", deviceJson)
            this.putOpt("regs", regsJson)
            this.putOpt("sdk", sdkJson)
            this.putOpt("user", userJson)
            this.put("timestamp", this@RequestPayload.timestamp)
        }
    }
}
