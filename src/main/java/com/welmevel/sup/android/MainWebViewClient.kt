/*
 * Connects the game's WebView to native code and to two local asset sources. When a page starts
 * loading, it writes device and feature flags and URL-encoded app info into the page's local
 * storage through the bridge, and it switches between the splash and offline views. Requests that
 * match the configured patterns are answered from bundled APK assets or from a disk cache of CDN
 * files that expires by max-age. Errors show a local error page, and a dead renderer restarts the
 * WebView. The currentHost field is set at construction and on each page start, and
 * onReceivedError reads it to ignore errors from other hosts.
 */
package com.welmevel.sup.android

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RequiresApi
import com.welmevel.sup.android.asset.CachingInputStream
import com.doradogames.conflictnations.worldwar3.R
import com.facebook.FacebookSdk
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import app.audio.MediaManager
import app.cache.EventLogger
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder
import java.util.Objects
import java.util.concurrent.TimeUnit
import java.util.regex.Matcher

/**
 * The constructor only stores its collaborators, and init takes the starting host from the
 * activity's base URL.
 */
class MainWebViewClient(
    activity: MainActivity,
    interceptConfig: AssetCache,
    socialLoginSettings: SocialLoginSettings,
    controller: GameModule,
    socialLoginHandler: GoogleSignInHelper,
    preferences: Analytics,
    actionQueue: MediaManager,
    logger: AppLogger,
    urlHelper: EventLogger,
) : WebViewClient() {
    val activity : SupMainActivity
    val interceptConfig : AssetCache
    val socialLoginSettings : SocialLoginSettings
    val controller : GameModule
    val socialLoginHandler : GoogleSignInHelper
    val preferences : Analytics
    val actionQueue : MediaManager
    val logger : AppLogger
    val urlHelper : EventLogger
    /**
     * Host of the page most recently started, or of the base URL before any page starts.
     * onReceivedError compares each failing request's host with it, so it must be updated before
     * errors for the new page arrive.
     */
    var currentHost: String? = null

    init {
        this.activity = activity
        this.interceptConfig = interceptConfig
        this.socialLoginSettings = socialLoginSettings
        this.controller = controller
        this.socialLoginHandler = socialLoginHandler
        this.preferences = preferences
        this.actionQueue = actionQueue
        this.logger = logger
        this.urlHelper = urlHelper
        currentHost = urlHelper.getHost(activity.getBaseURL())
    }

    /**
     * Hides the splash screen that onPageStarted shows on first load. INVISIBLE keeps the splash
     * view's layout space. The safe call does nothing when no splash view exists.
     */
    override fun onPageFinished(
        view: WebView?,
        url: String?,
    ) {
        super.onPageFinished(view, url)

        Log.i("com.welmevel.sup.android.j0", "onPageFinished: $url")
        controller.splashScreen?.visibility = View.INVISIBLE
    }

    /**
     * Runs before page scripts start. It resets the bridge's ready flag, sends device information
     * once on the first load, sends app info on every start and records the new host.
     */
    override fun onPageStarted(
        view: WebView?,
        url: String?,
        favicon: Bitmap?,
    ) {
        super.onPageStarted(view, url, favicon)

        val module = controller
        val mainActivity = module.activity
        val bridge = module.bridge

        // The new page has not reported onClientReady yet.
        bridge.clientReady = false

        // The device-flag block runs only while firstLoad is set, and nothing here clears that
        // flag. When there is no network, the offline page is loaded and no device flags are sent.
        if (module.firstLoad) {
            if (module.isNetworkAvailable()) {
                Log.i("com.welmevel.sup.android.j0", "onPageStarted: $url")
                module.offlineWebView?.visibility = View.INVISIBLE

                // Show splash screen while game is loading
                module.splashScreen?.visibility = View.VISIBLE

                // Device and feature flags for local storage
                val adManager = module.adManager
                val nativeSettings = module.appConfig
                val localStorage: MutableMap<String, String?> = HashMap()
                val activityManager =
                    mainActivity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val memoryInfo = ActivityManager.MemoryInfo()
                activityManager.getMemoryInfo(memoryInfo)
                // Free memory is given in whole megabytes, for example 3,221,225,472 bytes divided
                // by 1024 twice gives "3072".
                localStorage["availableMemory"] =
                    java.lang.Long.toString(memoryInfo.availMem / 1024L / 1024L)

                var numCPU: Int
                // Counts the entries under the sysfs cpu directory that CpuDirectoryFilter
                // accepts. listFiles returns null when the directory can't be read, so the !!
                // throws and the catch records the error and falls back to the runtime's processor
                // count.
                try {
                    val dir = File("/sys/devices/system/cpu/")
                    val cpuFiles = dir.listFiles(CpuDirectoryFilter())
                    numCPU = cpuFiles!!.size
                } catch (e: Exception) {
                    mainActivity.recordException(e)

                    // Fall back to the number of available processors.
                    numCPU = Runtime.getRuntime().availableProcessors()
                }

                localStorage["processorCount"] = numCPU.toString()
                // activeProcessorCount always comes from the runtime, so it can differ from
                // processorCount when the sysfs count succeeds.
                localStorage["activeProcessorCount"] =
                    Runtime.getRuntime().availableProcessors().toString()

                val windowManager = mainActivity.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
                val display = windowManager!!.defaultDisplay
                localStorage["refreshRate"] = display.getRefreshRate().toString()
                // These flags come from boolean resources read through appConfig.target, which
                // must be a MainActivity or the cast throws. The other capability flags are fixed
                // to "true".
                localStorage["hasNativeSoundSupport"] =
                    (nativeSettings.target as MainActivity).getResources().getBoolean(R.bool.has_native_sound_support).toString()
                localStorage["hasSimpleShare"] = java.lang.Boolean.TRUE.toString()
                localStorage["supportsInAppReview"] =
                    (nativeSettings.target as MainActivity).getResources().getBoolean(R.bool.supports_in_app_review)
                        .toString()
                localStorage["hasNativeActionQueueSupport"] = java.lang.Boolean.TRUE.toString()
                localStorage["hasNativeKeyboardHandling"] =
                    (nativeSettings.target as MainActivity).getResources()
                        .getBoolean(R.bool.has_native_keyboard_handling).toString()
                localStorage["hasHelpshiftArbitraryTypes"] = java.lang.Boolean.TRUE.toString()
                localStorage["hasHelpshiftSdkX"] = "true"
                localStorage["hasGoogleInAppPromo"] =
                    (nativeSettings.target as MainActivity).getResources().getBoolean(R.bool.has_google_in_app_promo)
                        .toString()
                localStorage["canAskPushNotificationPermission"] = java.lang.Boolean.TRUE.toString()
                localStorage["canOpenSystemPnSettings"] = java.lang.Boolean.TRUE.toString()
                localStorage["hasPnStatusUpdateFeature"] = java.lang.Boolean.TRUE.toString()

                // Without an adManager the ad and offerwall keys are absent, not set to
                // "false".
                if (adManager != null) {
                    // The three rewarded-ad flags all follow whether the ad manager has an app
                    // key, while the offerwall and IronSource flags are "true" whenever an ad
                    // manager exists.
                    localStorage["hasRewardedAdSupport"] = adManager.hasAppKey().toString()
                    localStorage["canSetPersonalizedAdsConsent"] = adManager.hasAppKey().toString()
                    localStorage["hasRewardedAdAvailabilityChangeSupport"] = adManager.hasAppKey().toString()
                    localStorage["hasRewardedOfferwallSupport"] = "true"
                    localStorage["hasDynamicIronSourceAppKeySupport"] = "true"
                    localStorage["hasIronSourceSelectiveAdTypeInitialization"] = "true"
                    localStorage["hasTapjoyOfferwallSupport"] = "true"
                }
                localStorage["hasNativeUserSupportSystem"] =
                    java.lang.Boolean.toString(mainActivity.hasNativeUserSupportSystem())


                // add device id to localstorage
                localStorage["udid"] = nativeSettings.getAndroidId()
                // The Didomi flag is read from appConfig on each first-load start.
                localStorage["hasDidomiSupport"] =
                    nativeSettings.isDidomiEnabled().toString()
                // This first write allows null values, for example the udid when getAndroidId
                // returns null.
                bridge.setLocalStorage(localStorage)
            } else {
                Log.i("com.welmevel.sup.android.j0", "onPageStarted: there is no connection")
                // Loads the bundled offline page in place of the game when no network is available
                // at the first start.
                module.loadOfflinePage("file:///android_asset/offline/offline.html")
            }
        }

        // Each value is replaced under its own key, which changes no keys, so the loop can
        // continue. For example "a b" becomes "a+b". If encoding fails, the raw value is kept and
        // the error is recorded.
        val infoMap: MutableMap<String, String> = module.collectAppInfo()
        for (entry in infoMap.entries) {
            // Each value is URL-encoded before the map is sent as JSON.
            try {
                infoMap[entry.key] = URLEncoder.encode(entry.value, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                mainActivity.recordException(e)
            }
        }

        val appData: String = module.gson.toJson(infoMap)

        val localStorage: MutableMap<String, String> = HashMap()
        localStorage["appData"] = appData
        // This second write happens on every page start, including later navigations and starts
        // with no network, so the page always receives fresh appData.
        bridge.setLocalStorage(localStorage)


        // A null host from getHost is stored as well, and then onReceivedError treats only other
        // null hosts as the same origin.
        val host = urlHelper.getHost(url)
        if (!Objects.equals(currentHost, host)) {
            currentHost = host
        }
    }

    /**
     * Handles main-frame and subresource errors with the API 23 signature. Only errors for the
     * current host, while the app is in the foreground, replace the page with the error screen.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        e: WebResourceError?,
    ) {

        // Both the error and the request are forced non-null, so a null from the framework throws
        // here.
        val errorCode = e!!.errorCode
        val requestUri = request!!.url

        // ERROR_UNKNOWN is ignored.
        if (errorCode == WebViewClient.ERROR_UNKNOWN) {
            return
        }
        if (activity.isInBackground()) {
            return
        }

        // Errors for a host other than the current one are not reported.
        var isDifferentOrigin = false
        // When the request has no URL, isDifferentOrigin stays false and the error is reported.
        // For example, with the page on host A, a failed request to host B is ignored, and a
        // failed request to A loads error.html.
        if (requestUri != null) {
            val newOrigin = urlHelper.getHost(requestUri.toString())
            // A host that can't be parsed is recorded, and then it is compared as null, which
            // differs from any non-null currentHost.
            if (newOrigin == null) {
                activity.recordException(
                    Error(
                        "Failed to build host from URL: $requestUri",
                    ),
                )
            }
            isDifferentOrigin = !Objects.equals(currentHost, newOrigin)
        }
        if (!isDifferentOrigin) {
            val reason = e.getDescription()
            val error =
                Error(
                    "errorCode: $errorCode, reason: $reason, url: $requestUri",
                )
            activity.recordException(error)
            Log.i("com.welmevel.sup.android.e0", "error: $errorCode $reason")
            controller.loadOfflinePage("file:///android_asset/error/error.html")
        }
    }

    /**
     * Returning true tells the WebView the app handled the renderer's death and is recreating the
     * view. Returning false while in the background leaves the framework's default handling, which
     * ends the app process.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    override fun onRenderProcessGone(
        view: WebView?,
        detail: RenderProcessGoneDetail?,
    ): Boolean {
        if (activity.isInBackground()) {
            return false
        }
        Log.e("com.welmevel.sup.android.e0", "webView onRenderProcessGone")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // didCrash separates an internal renderer crash from a kill by the system to reclaim
            // memory, and the two are saved as different last-user-action values for analytics.
            if (detail!!.didCrash()) {
                // Renderer crashed because of an internal error, such as a memory access violation.
                Log.e("com.welmevel.sup.android.e0", "The WebView rendering process crashed!")
                preferences
                    .setLastUserAction(Analytics.UserAction.CRASH_WEBVIEW_INTERNAL)
            } else {
                // Renderer was killed because the system ran out of memory.
                // The app can recover gracefully by creating a new WebView instance
                // in the foreground.
                Log.e("com.welmevel.sup.android.e0", "System killed the WebView rendering process to reclaim memory.")
                preferences
                    .setLastUserAction(Analytics.UserAction.CRASH_WEBVIEW_OVERMEMORY)
            }
        } else {
            // didCrash() is not available before API 26
            Log.e("com.welmevel.sup.android.e0", "System killed the WebView rendering process to reclaim memory.")
            preferences
                .setLastUserAction(Analytics.UserAction.CRASH_WEBVIEW_OVERMEMORY)
        }
        // restartMainWebView is called after the cause is recorded, so the saved action describes
        // this loss.
        activity.restartMainWebView()
        return true
    }

    /**
     * Runs on a WebView background thread for every request. A non-null response replaces the
     * network load, and null lets the WebView fetch the URL itself. Asset patterns are checked
     * before cacheable patterns, and the first pattern that fully matches decides the outcome.
     */
    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?,
    ): WebResourceResponse? {
        val interceptActivity = interceptConfig.activity
        val assetStore = interceptConfig.assetStore
        val url = request!!.url
        val urlString = url.toString()

        // Intercept app bundle assets
        for (pattern in interceptConfig.assetPatterns) {
            val matcher = pattern.matcher(urlString)
            if (matcher.matches()) {
                // A matching URL with no path is passed back to the WebView unserved.
                val path = url.encodedPath ?: return null
                val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(path),
                )
                val prefix = matcher.group(1)
                // The asset path starts one character after the place where group 1 is found in
                // the path. For example, the path "/a/b.js" with prefix "/a" gives "a/b.js".
                var assetPath = path.substring(path.indexOf(prefix!!) + 1)
                if (interceptConfig.extractFileHash) {
                    // With extractFileHash set, each match of EXTENSION_PATTERN is replaced by its
                    // first captured group before the asset is looked up.
                    assetPath = AssetCache.EXTENSION_PATTERN.matcher(assetPath).replaceAll("$1")
                }
                val headers: MutableMap<String, String> =
                    mutableMapOf("Accept-Ranges" to "bytes")
                var output: WebResourceResponse? = null
                try {
                    Log.d("com.welmevel.sup.android.l", "Loading from assets: $assetPath")
                    val stream = interceptActivity.assets.open(assetPath)
                    output = WebResourceResponse(mime, "UTF-8", 200, "OK", headers, stream)
                } catch (e: IOException) {
                    // A missing asset is recorded with a 0.01 argument, and then the loop tries
                    // the remaining asset patterns before the cacheable ones.
                    interceptActivity.recordException("Error loading $assetPath from assets", e, 0.01)
                }
                if (output != null) {
                    return output
                }
            }
        }

        // Intercept and possibly cache cdn assets
        for (pattern in interceptConfig.cacheablePatterns) {
            val matcher = pattern.matcher(urlString)
            if (matcher.matches()) {
                var output: WebResourceResponse? = null
                val cachedFiles = assetStore.entries
                val versions = assetStore.entriesByKey

                // Serve a fresh cached copy; a missing, empty or expired one is removed.
                if (cachedFiles.containsKey(urlString)) {
                    Log.d("com.welmevel.sup.android.l", "already cached: $urlString")
                    val entry = cachedFiles[urlString]
                    if (entry != null) {
                        val file = File(interceptConfig.getCachedFilePath(entry.url))
                        // File.length returns 0 for a file that doesn't exist as well, so a
                        // missing file also falls through to removal.
                        if (file.length() == 0L) {
                            Log.d("com.welmevel.sup.android.l", "Error file size is 0: $urlString")
                        } else if (
                            file.exists() &&
                            System.currentTimeMillis() - file.lastModified() < entry.maxAgeMillis
                        ) {
                            Log.d("com.welmevel.sup.android.l", "loadCacheable start: $urlString")
                            val cacheable = cachedFiles[urlString] ?: return null
                            Log.d("com.welmevel.sup.android.l", "loadCacheable entry exists: $urlString")
                            val cacheFile = File(interceptConfig.getCachedFilePath(cacheable.url))
                            if (cacheFile.exists()) {
                                Log.d("com.welmevel.sup.android.l", "loadCacheable loading from cache: $urlString")
                                try {
                                    output = WebResourceResponse(
                                        cacheable.mimeType,
                                        "UTF-8",
                                        FileInputStream(cacheFile),
                                    )
                                } catch (e: FileNotFoundException) {
                                    interceptConfig.activity.recordException("Error loading cached file.", e)
                                }
                            }
                            // A fresh entry returns here even if opening its file failed. In that
                            // case the null response lets the WebView load the URL and the entry
                            // stays in the cache.
                            return output
                        }
                    }
                    // Reached for a null entry, an empty or missing file, or an expired file. The
                    // entry is removed, and the URL is downloaded again below.
                    interceptConfig.removeFromCache(urlString)
                }
                // entriesByKey groups URLs by cacheKeyForUrl. If the stored entry under this URL's
                // key exists, it is removed by its own URL before the new download.
                if (versions.containsKey(assetStore.stringUtils.cacheKeyForUrl(assetStore.activity, urlString))) {
                    Log.d("com.welmevel.sup.android.l", "outdated version found in cache: $urlString")
                    // An older version of this URL is cached; remove it before downloading.
                    versions[assetStore.stringUtils.cacheKeyForUrl(assetStore.activity, urlString)]?.let { interceptConfig.removeFromCache(it.url) }
                }

                // Initialize download

                Log.d("com.welmevel.sup.android.l", "new request: $urlString")

                val inputStreamUrl: URL
                inputStreamUrl = try {
                    URL(urlString)
                } catch (e: MalformedURLException) {
                    interceptConfig.activity.recordException("URL creation failed", e)
                    return null
                }

                val connection: URLConnection
                connection = try {
                    // Wraps the connection for Firebase Performance monitoring. A failure to open
                    // the connection hands the request back to the WebView.
                    FirebasePerfUrlConnection.instrument(inputStreamUrl.openConnection()) as URLConnection
                } catch (e: IOException) {
                    interceptConfig.activity.recordException("Connection open for asset downloading failed", e)
                    return null
                }

                val loadCacheableStream: InputStream
                loadCacheableStream = try {
                    // Reading the input stream sends the request. A failure here also hands the
                    // request back to the WebView uncached.
                    connection.inputStream
                } catch (e: IOException) {
                    interceptConfig.activity.recordException("url connection input stream creation failed ($urlString)", e)
                    return null
                }

                val cacheControl = connection.getHeaderField("Cache-Control")
                val maxAgeMs: Long
                var maxAgeMatcher: Matcher? = null
                // The max-age seconds in group 1 become milliseconds, for example 3600 becomes
                // 3,600,000. Without a Cache-Control header or a match, one day is used.
                if (cacheControl != null &&
                    AssetCache.MAX_AGE_PATTERN.matcher(cacheControl).also { maxAgeMatcher = it }.find()
                ) {
                    maxAgeMs =
                        TimeUnit.SECONDS.toMillis(maxAgeMatcher!!.group(1)!!.toInt().toLong())
                } else {
                    maxAgeMs = AssetCache.ONE_DAY_MS
                }

                val outputStream: CacheFileOutputStream
                outputStream = try {
                    // The cache file is named by the MD5 of the full URL inside cacheDir. The URL
                    // and max-age are passed along with it for the cache entry.
                    CacheFileOutputStream(
                        interceptConfig,
                        File(interceptConfig.cacheDir, interceptConfig.md5(urlString)),
                        urlString,
                        maxAgeMs,
                    )
                } catch (e: FileNotFoundException) {
                    interceptConfig.activity.recordException("file output stream creation failed ($urlString)", e)
                    // The network stream is closed when no cache file can be created, so the
                    // opened connection isn't left holding it.
                    loadCacheableStream.close()
                    return null
                }
                // The WebView reads through CachingInputStream, which is given both the network
                // stream and the cache output stream. MIME type and encoding are taken from the
                // response headers.
                return WebResourceResponse(
                    connection.contentType,
                    connection.contentEncoding,
                    CachingInputStream(loadCacheableStream, outputStream),
                )
            }
        }
        return null
    }

    /**
     * Returning true stops the WebView from loading the URL. Login URLs are redirected only while
     * a social login is busy, and they match by substring anywhere in the URL.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ): Boolean {
        // facebook handles by intent.
        val url = request!!.url.toString()
        Log.i("com.welmevel.sup.android.e0", "shouldOverrideUrlLoading: $url")
        if (socialLoginSettings.busy && url.contains("facebook.com")) {
            // skips the facebook app binding...
            FacebookSdk.bypassAppSwitch = true
            Log.i("com.welmevel.sup.android.e0", "shouldOverrideUrlLoading: facebook login")
            socialLoginHandler.loginFB()
            return true
        }
        // google login is handled natively instead of in the webview
        if (socialLoginSettings.busy && url.contains("accounts.google.com")) {
            Log.i("com.welmevel.sup.android.e0", "shouldOverrideUrlLoading: google login")
            socialLoginHandler.loginGoogle()
            return true
        }
        // Every navigation the WebView goes on to load first stops all media in the queue.
        // Intercepted login URLs leave the media playing.
        actionQueue.stopAll()
        return false
    }
}
