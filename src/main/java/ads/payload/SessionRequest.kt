/*
 * SessionRequest holds one of two states picked by the constructor's kind: kind 1 builds a
 * PlacementState for placement content requests, and any other kind builds an HttpRequester for
 * the connect call, with a cached max level kept in extra. connect posts the payload JSON to
 * api/connect/v4. It then spreads the response into AppInfo, SharedPrefsStore, the logging
 * preference, asset downloads, ConfigStore and the "tjcPrefrences" preferences, and finally
 * reports through the callback and the ConnectionManager observables. requestPlacement posts
 * placement and currency data to the placement service and turns the response headers into a
 * PlacementContent. It reports no content, failure, readiness or caching through the TaskHandler.
 * Each method casts state to its own type, so connect needs an instance built with a kind other
 * than 1 and requestPlacement needs one built with kind 1.
 */
package ads.payload

import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import app.bridge.PrefsHolder
import app.cache.AppDataManager
import app.cache.AppInfo
import app.cache.CacheCallback
import app.cache.CachingLimiter
import app.cache.CallbackDispatcher
import app.cache.LogLevel
import app.cache.Logger
import app.cache.LoggerFactory
import app.cache.NotificationParams
import app.cache.OfferwallError
import app.cache.PlacementContent
import app.cache.PlacementListener
import app.cache.RequestFailedException
import app.cache.SharedPrefsStore
import app.cache.UserManager
import app.handler.ReplyHandler
import app.persistence.TaskHandler
import app.tasks.CacheAssetsTask
import app.text.TextUtil
import com.tapjoy.TJPlacement
import java.util.ArrayList
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.ExecutorService
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SessionRequest(kind: Int) : RequestPayload() {

    /**
     * Its type depends on kind: a list (empty at first, later the filtered CurrencyBalance list)
     * for kind 1, or an Int? level for other kinds, which connect sends as max_level.
     */
    @JvmField var extra: Any? = null

    /** Holds the concrete state object for this payload variant. */
    @JvmField val state: Any

    /**
     * state is a val, so every branch must assign it exactly once.
     */
    init {
        when (kind) {
            1 -> {
                val payload = PlacementState()
                // Initialize with an empty currency list and default placement parameters.
                payload.name = null
                payload.isSystemPlacement = false
                extra = emptyList<Any>()
                state = payload
            }
            else -> {
                state = HttpRequester()
                // level stays null unless a positive session level is found, so connect then sends
                // a null max_level.
                var level: Int? = null
                val appVersion = AppInfo.appVersionName
                if (appVersion != null) {
                    // The saved level and version are refreshed only when an app version name is
                    // known and UserManager reports a level of 0 or more.
                    val mostRecentLevel = UserManager.maxLevel
                    if (mostRecentLevel >= 0) {
                        val prefs = UserManager.prefs
                        val levelSaved = prefs?.getInt("pref_max_level_cache", -1)
                        // When no version is stored yet, the current version is written first and
                        // treated as the saved one, so only a level mismatch triggers the update
                        // below.
                        val versionSaved = if (prefs == null || !prefs.contains("pref_app_version")) {
                            prefs?.put(appVersion, "pref_app_version")
                            appVersion
                        } else {
                            prefs.getString("pref_app_version", null)
                        }
                        // Example: maxLevel 5 with a saved level of -1 (the default when missing)
                        // mismatches, so 5 and the version are saved and sessionLevel becomes 5;
                        // an unchanged version and level leave sessionLevel as it was.
                        if (appVersion != versionSaved || levelSaved == null || levelSaved != mostRecentLevel) {
                            // An empty version name is never persisted.
                            if (mostRecentLevel > -1 && appVersion.isNotEmpty()) {
                                prefs?.put(mostRecentLevel, "pref_max_level_cache")
                                prefs?.put(appVersion, "pref_app_version")
                                UserManager.sessionLevel = mostRecentLevel
                            }
                        }
                    }
                }
                val sessionLevel = UserManager.sessionLevel
                // A session level of 0 or below is not sent.
                if (sessionLevel > 0) level = sessionLevel
                extra = level
            }
        }
    }

    fun connect(context: Context?, callback: ConnectCallbackAdapter) {
        // Stores the user ID with a length and validity check
        var u_id: String? = LoggerFactory.getInstance().getConnectFlag("TJC_OPTION_USER_ID")
        // Only a non-empty option changes the user ID; an ID of 200 or more characters clears
        // userId instead of storing it.
        if (u_id != null && u_id.isNotEmpty()) {
            if (u_id.length < 200)
                user.userId = u_id
            else
                user.userId = null
        }

        // Creates and executes the request to connect/v4
        val payload = state as HttpRequester
        val connectUrl = TextUtil.buildUrl(hostUrl, "api/connect/v4")
        val requestHeaders: HashMap<String, String> = HashMap<String, String>().apply {
            put("accept", "application/json")
            put("Content-Type", "application/json")
        }
        // max_level is injected into the "user" object of the body; without that object the
        // JSONException is logged and the request still goes out without it.
        val connectBody = toJson()
        try {
            val userInfo = connectBody.getJSONObject("user")
            JsonUtil.putValue(userInfo, "max_level", extra as Int?)
        } catch (e: JSONException) {
            Logger.info("Failed to load JSON object from connect request.")
        }
        val responseObj = payload.performRequest(
            connectUrl, "", requestHeaders,
            "application/json;charset=utf-8", connectBody.toString()
        )

        // Evaluates the response. If valid, proceed to extract key data.
        if (responseObj.status != 200 || responseObj.bytes == null || responseObj.bytes!!.isEmpty()) {
            // A non-200 status, or a null or empty body, marks the SDK disconnected, reports
            // failure and notifies false before anything from the response is stored.
            LoggerFactory.getInstance().isConnected = false
            CallbackDispatcher.dispatch({ callback.onConnectFailure() })
            ConnectionManager.statusObservable.notifyObservers(false)
            return
        }
        val root = JSONObject(responseObj.bytes ?: "{}")

        // Parses the response to get the device ID, app group and currencies.
        val differentiate = root.optString("managed_device_id")
        // optString gives "" when the key is absent, so the device ID is never null here.
        val app = root.optJSONObject("app")
        val currencies = ArrayList<Currency>()
        var autoTrackingId: String? = null
        if (app != null) {
            autoTrackingId = app.optString("group_id")
            val userTag = app.optJSONArray("currencies")
            // A missing currencies array gives zero iterations, and entries that are not JSON
            // objects are skipped.
            val len = userTag?.length() ?: 0
            for (j in 0 until len) {
                val nws: JSONObject? = userTag?.optJSONObject(j)
                if (nws != null) currencies.add(Currency(nws))
            }
        }
        val sdk = root.optJSONObject("sdk")
        var logging: String? = null
        val sdkKey: String?
        var retry: Number? = null
        val configs = ArrayList<UrlTtlConfig>()
        if (sdk != null) {
            sdkKey = sdk.optString("store")
            // optLong yields 0 when the key is missing, so retry is non-null whenever an sdk
            // object exists.
            retry = sdk.optLong("placement_request_content_retry_timeout")
            logging = sdk.optString("logging_level")
            sdk.optBoolean("error_enabled")
            val assets = sdk.optJSONArray("assets")
            val count = assets?.length() ?: 0
            for (i in 0 until count) {
                val asset: JSONObject? = assets?.optJSONObject(i)
                // Each asset object becomes a URL plus TTL pair, which is queued for download
                // further down.
                if (asset != null) configs.add(UrlTtlConfig(asset))
            }
        } else {
            sdkKey = null
        }
        // Without an app object the group ID is stored as null; without an sdk object the store
        // value is null.
        AppInfo.installerPackage = autoTrackingId
        AppInfo.prefs = differentiate
        SharedPrefsStore.store = sdkKey

        // Handles persisting the logging level
        if (!logging.isNullOrEmpty()) {
            // The server level is persisted under tapjoyLogLevel, which initialize checks so the
            // client flag does not override it; "internal" also forces DEBUG.
            val prefs = PrefsHolder.prefs?.edit()
            prefs?.putString("tapjoyLogLevel", logging)?.apply()
            if (logging == "internal") Logger.setLevel(LogLevel.DEBUG, true)
            Logger.debug("Server-side logging enabled")
        } else {
            // An empty or missing logging_level clears the persisted value, so the next initialize
            // falls back to the client flags.
            val prefs = PrefsHolder.prefs?.edit()
            prefs?.remove("tapjoyLogLevel")?.apply()
        }
        // Asset downloads are queued only when a context is given; an asset without a TTL is
        // queued with 0.
        val dm: AppDataManager? = if (context != null) AppDataManager(context) else null
        for (UrlTtlConfig in configs)
            dm?.enqueueDownload(UrlTtlConfig.url, null, UrlTtlConfig.ttl ?: 0L, ReplyHandler(3))

        // Persists the placement content retry timeout
        if (retry != null) ConfigStore.setRequestToTimeoutConfig(retry.toLong())
        // The raw sdk object is passed again, and it may be null.
        JsonUtil.saveSdkSettings(context, root.optJSONObject("sdk"), true)

        // Stores whether the first currency is self-managed, plus the server currency list
        val selCurrency = currencies.getOrNull(0)
        // With no currencies, selCurrency is null, so null.equals("self_managed") stores false;
        // server_currency_ids becomes null without an app object.
        if (context != null) {
            context.getSharedPreferences("tjcPrefrences", 0)?.edit()
                ?.putBoolean(
                    "self_managed",
                    selCurrency?.type.equals("self_managed")
                )
                ?.putString("server_currency_ids", app?.optJSONArray("currencies")?.toString())
                ?.apply()
        }

        // Sets the Tapjoy user ID if one was provided
        if (u_id != null && u_id.isNotEmpty()) UserManager.setUserIdWithCallback(u_id, NotificationParams(callback, 7))
        else CallbackDispatcher.dispatch({ callback.onConnectSuccess() })
        // With a user ID, the success notification goes through setUserIdWithCallback instead of
        // being dispatched directly; either way the connected flag and observers are updated
        // afterwards.
        LoggerFactory.getInstance().isConnected = true
        ConnectionManager.connectObservable.notifyObservers()
        ConnectionManager.statusObservable.notifyObservers(true)
    }

    /**
     * Sends one content request for a placement and reports the outcome only through callback and
     * its listener; it needs a kind 1 instance.
     */
    fun requestPlacement(
            placementKey: String,
            placementName: String,
            isSystemPlacement: Boolean,
            currencyMap: HashMap<String, Pair<Int?, Int?>>,
            callback: TaskHandler
    ) {
        // Name and system flag are kept on the state and read back below when the placement JSON
        // is built.
        val state_ = (state as PlacementState)
        state_.name = placementName
        state_.isSystemPlacement = isSystemPlacement
        // Builds the currency list, dropping entries with neither balance nor required amount
        extra = currencyMap.toList().map {
            // A balance of -9999 becomes null; pairs with neither a balance nor a required amount
            // are dropped. Example: ("gold", (-9999, null)) is removed, and ("gold", (-9999, 50))
            // is kept with amountRequired 50.
            CurrencyBalance(
                    it.first,
                    if (it.second.first == -9999) null else it.second.first,
                    it.second.second
            )
        }.filter { it.balance != null || it.amountRequired != null }

        // Pass the filtered currency IDs and requested quantities to the backend
        val resolvedUrl = TextUtil.buildUrl(LoggerFactory.getInstance().getConnectFlag("TJC_OPTION_PLACEMENT_SERVICE_URL"), "v2/content?")
        val headers = hashMapOf("Content-Type" to "application/json")
        val request = toJson()
        val place = state as PlacementState
        var placement = JSONObject()
        JsonUtil.putValue(placement, "name", place.name)
        JsonUtil.putValue(placement, "entry_point", null)
        JsonUtil.putValue(placement, "system_placement", place.isSystemPlacement)
        JsonUtil.putValue(placement, "offerwall_discover", false)
        JsonUtil.putValue(request, "placement", placement)
        var currencies = JSONArray()
        // Safe only because extra was just reassigned to the CurrencyBalance list; balance and
        // amount_required are written only when present.
        for (obj in extra as List<CurrencyBalance>) {
            var nws = JSONObject()
            nws.put("id", obj.id)
            if (obj.balance != null) JsonUtil.putValue(nws, "balance", obj.balance?.toInt())
            if (obj.amountRequired != null) JsonUtil.putValue(nws, "amount_required", obj.amountRequired?.toInt())
            currencies.put(nws)
        }
        JsonUtil.putValue(request, "currencies", currencies)
        JsonUtil.putValue(request, "retry", null)
        // A new HttpRequester is used here rather than state, which is a PlacementState.
        val result = HttpRequester().performRequest(resolvedUrl, "", headers, "application/json;charset=utf-8", request.toString())

        // Describes the returned content.
        val contentUrl = TextUtil.buildUrl(LoggerFactory.getInstance().getConnectFlag("TJC_OPTION_PLACEMENT_SERVICE_URL"), "v2/content?")
        val responseBody = result.bytes
        // Each call gets a new random request ID.
        val requestId = UUID.randomUUID().toString()
        val content = PlacementContent()
        content.url = contentUrl
        content.placementKey = placementKey
        content.placementName = placementName
        content.responseBody = responseBody
        content.requestId = requestId
        // Any header value other than exactly "0" turns prerendering on; the dismiss-on-pause
        // header below follows the same rule.
        if (result.getHeader("x-tapjoy-prerender") != "0") {
            content.isPrerender = true
        }
        Logger.info("Tapjoy-Server-Debug: " + result.getHeader("X-Tapjoy-Debug"))
        if (result.getHeader("x-tapjoy-handle-dismiss-on-pause") != "0") {
            content.handleDismissOnPause = true
        }
        // Turns the server expiry into a deadline on the elapsed-realtime clock.
        val expires = result.expires
        // Example: expires 10000 and date 4000 leave 6000 ms, so expiryTime = elapsedRealtime() +
        // 6000. A missing date is estimated from elapsed time plus ServerClock.offset, and a
        // non-positive remainder leaves expiryTime unset.
        if (expires > 0L) {
            var date = result.date
            if (date <= 0L) {
                date = SystemClock.elapsedRealtime() + ServerClock.offset
            }
            val remaining = expires - date
            if (remaining > 0L) {
                content.expiryTime = SystemClock.elapsedRealtime() + remaining
            }
        } else {
            content.expiryTime = 0L
        }

        // Status 0 means the HTTP request itself failed.
        val status = result.status
        // A status of 0 skips to the failure report at the end, which uses the body text or
        // "network error".
        if (status != 0) {
            // Any status other than 200 is reported as no content, and no PlacementContent is
            // delivered.
            if (status != 200) {
                (callback.listener as PlacementListener).onNoContent(callback.placement as TJPlacement)
                return
            }
            val contentType = result.getHeader("Content-Type")
            // With preload disabled, the server returns a redirect URL instead of cacheable assets.
            if (!TextUtils.isEmpty(contentType) && contentType.contains("json") && result.getHeader("X-Tapjoy-Disable-Preload") == "1") {
                    // A null body or a missing redirect_url becomes a RequestFailedException,
                    // which is reported as a request failure with the placement name appended; on
                    // success, content success comes before onContentReady.
                    try {
                        if (result.bytes == null) {
                            throw RequestFailedException("PlacementRequest request failed due to null response")
                        }
                        try {
                            Logger.info("Disable preload flag is set for placement " + placementName)
                            val redirectUrl = JSONObject(result.bytes ?: "{}").getString("redirect_url")
                            content.redirectUrl = redirectUrl
                            content.isRedirect = true
                            content.isPreloadDisabled = true
                            Logger.info("redirect_url:" + redirectUrl)
                        } catch (e: JSONException) {
                            throw RequestFailedException("PlacementRequest request failed, malformed server response")
                        }
                        callback.onContentRequestSuccess(content)
                        (callback.listener as PlacementListener).onContentReady()
                        return
                    } catch (e: RequestFailedException) {
                        val message = TextUtil.concat(e.message, " for placement ", content.placementName)
                        val error = OfferwallError(message)
                        (callback.listener as PlacementListener).onRequestFailure(callback.placement as TJPlacement, error)
                    }
            } else {
                // In this path success is reported before caching starts; the caching result
                // arrives later through onCachingCompleted or the CacheCallback.
                callback.onContentRequestSuccess(content)
                // The header holds a JSON array of assets to cache for this placement.
                val cacheableAssets = result.getHeader("x-tapjoy-cacheable-assets")
                try {
                    // Once the shared counter reaches its limit, caching is skipped and completion
                    // is reported at once.
                    val cachedCount = CachingLimiter.cachedCount
                    val limit = CachingLimiter.limit
                    if (cachedCount >= limit) {
                        Logger.debug("Placement caching limit reached. No content will be cached for placement "
                                + placementName)
                        callback.onCachingCompleted()
                        return
                    }
                    // A null or malformed asset header throws here and is handled by the catch
                    // below, which reports caching as completed.
                    val assets = JSONArray(cacheableAssets)
                    if (assets.length() <= 0) {
                        callback.onCachingCompleted()
                        return
                    }
                    Logger.debug("Begin caching content for placement " + placementName)
                    // The counter is incremented, capped at the limit and saved before the assets
                    // are submitted.
                    if (++CachingLimiter.cachedCount > limit) {
                        CachingLimiter.cachedCount = limit
                    }
                    CachingLimiter.save()
                    content.isCaching = true
                    val appContext = LoggerFactory.getInstance().getContext()
                    if (appContext != null) {
                        val dataManager = AppDataManager(appContext)
                        // The CacheCallback wraps the TaskHandler, and it is notified when
                        // CacheAssetsTask finishes on the data manager's executor.
                        val cacheListener = CacheCallback(callback, 2)
                        if (assets.length() == 0) {
                            cacheListener.onComplete(false)
                            return
                        }
                        (dataManager.executor as ExecutorService).submit(CacheAssetsTask(assets, dataManager, cacheListener))
                        return
                    }
                } catch (e: Exception) {
                    // Any exception while caching ends the caching phase for this request.
                    callback.onCachingCompleted()
                    Logger.info("Error while handling placement cache: " + e.message)
                }
            }
            return
        }
        // Reached only when status is 0.
        val error = OfferwallError(result.bytes ?: "network error")
        (callback.listener as PlacementListener).onRequestFailure(callback.placement as TJPlacement, error)
    }
}
