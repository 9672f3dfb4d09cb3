/*
 * TapjoyManager exposes a single shared instance whose synchronized initialize prepares the SDK
 * and starts the connect. It applies logging flags, stores the application context in
 * JsonUtil.work and rejects a missing SDK key. It then sets up the "tjcPrefrences" preferences and
 * a SessionTracker shared through AppState.client. Connecting is delegated to LoggerFactory's
 * connect with a ConnectCallbackAdapter wrapping the caller's callback. Early failures return
 * false and report code 1 to the callback.
 */
package ads.payload

import android.app.Application
import android.content.Context
import android.text.TextUtils
import app.bridge.PrefsHolder
import app.cache.ConnectException
import app.cache.LogLevel
import app.cache.Logger
import app.cache.LoggerFactory
import app.cache.MiscUtils
import app.cache.RequestFailedException
import app.cache.SessionTracker
import java.util.Hashtable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class TapjoyManager {
    @JvmField
    var sessionTracker: SessionTracker? = null

    /**
     * A single worker thread, so submitted tasks run one at a time in submission order.
     */
    @JvmField
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    @JvmField
    var connectState = 0

    /**
     * The handler is created during construction and receives this instance.
     */
    @JvmField
    val handler: ManagerHandler = ManagerHandler(this)

    companion object {
        @JvmField
        val instance: TapjoyManager = TapjoyManager()
    }


    /**
     * Synchronized on the instance, so overlapping calls run one after another.
     */
    @Synchronized
    fun initialize(
        applicationContext: Context,
        sdkKey: String?,
        tjcConnectFlags: Hashtable<String?, Any?>?,
        callback: ConnectCallbackAdapter?
    ): Boolean {
        // Missing connect flags count as none set
        val tjcConnectFlags = tjcConnectFlags ?: Hashtable<String?, Any?>()
        // Configures the logger based on the logging flag
        val enableLogging = tjcConnectFlags["TJC_OPTION_ENABLE_LOGGING"]
        // Logging turns on only when the flag's text is "true"; a level already persisted by
        // connect wins over the DEBUG or INFO default chosen here.
        if (enableLogging != null) {
            Logger.isEnabled = "true" == enableLogging.toString()
            val logLevel = PrefsHolder.prefs
                ?.getString("tapjoyLogLevel", null)
            if (logLevel != null) {
                Logger.info("setLoggingLevel -- log setting already persisted")
            } else {
                Logger.level =
                    if (Logger.isEnabled) LogLevel.DEBUG
                    else LogLevel.INFO
            }
        }
        val lel = tjcConnectFlags["TJC_OPTION_LOGGING_LEVEL"]
        if (lel != null) {
            try {
                // The level may be a LogLevel or a numeric value; any other type fails the cast
                // and is only logged.
                when (lel) {
                    is LogLevel -> MiscUtils.applyLogLevel(lel)
                    is Number -> MiscUtils.applyLogLevel(
                        LogLevel.fromValue(
                            lel.toInt(),
                        )
                    )
                    else -> MiscUtils.applyLogLevel(lel as LogLevel)
                }
            } catch (e: Exception) {
                Logger.info("Failed to parse logging level: " + e.message)
            }
        }

        // Stores the application context.
        synchronized(JsonUtil::class.java) {
            // An Activity context is replaced by its application context.
            if (applicationContext is Application) {
                JsonUtil.work = applicationContext
            } else {
                JsonUtil.work = applicationContext.applicationContext
            }
        }

        // Fails early when no SDK key is given
        if (TextUtils.isEmpty(sdkKey)) {
            // The logging flags and the context are already applied when the key check rejects a
            // call.
            val msg =
                "The SDK key is NULL. A valid SDK key is required to connect successfully to Tapjoy"
            Logger.warn(msg)
            callback?.onConnectFailure(1, msg)
            return false
        }

        // Sets up preferences and the session tracker, then starts connecting
        try {
            // The preferences are set before connect runs, because connect reads and writes
            // PrefsHolder.prefs.
            PrefsHolder.prefs =
                applicationContext.getSharedPreferences(
                    "tjcPrefrences", Context.MODE_PRIVATE
                )
            Executors.newSingleThreadExecutor()
            applicationContext.getSharedPreferences("tjcPrefrences", 0)
            sessionTracker = SessionTracker(applicationContext)
            AppState.client = sessionTracker
            val connectCallback: ConnectCallbackAdapter = ConnectCallbackAdapter(callback, 0)
            LoggerFactory.getInstance().connect(applicationContext, sdkKey, tjcConnectFlags, connectCallback)
        } catch (e: ConnectException) {
            // Both exception types are handled the same way: a warning, failure code 1 and a false
            // return.
            Logger.warn(e.message)
            callback?.onConnectFailure(1, e.message)
            return false
        } catch (e: RequestFailedException) {
            Logger.warn(e.message)
            callback?.onConnectFailure(1, e.message)
            return false
        }
        // Auto tracking is enabled only after the connect call has returned without throwing.
        if (sessionTracker != null) {
            SessionTracker.enableAutoTracking(applicationContext, tjcConnectFlags)
        }
        return true
    }
}
