/*
 * Holds privacy-regulation state in a process-wide instance and saves consent. fetchRegulations
 * runs only after SdkState reports initialization and a boolean meta-data flag in the app manifest
 * is true; it then hands a DeferredTask to a single-thread executor, so the work leaves the
 * caller's thread and queued tasks run one at a time. saveConsentStatus updates the in-memory
 * status and, once appContext is set, mirrors it to the "tjcPrefrences" store under "cgdpr".
 */
package app.cache

import android.content.Context
import android.content.pm.PackageManager

import java.util.concurrent.Executors

import util.StringBuilderHelper

class RegulationsManager {
    var gdprStatus: Int = 0
    var consentStatus: Int = 0
    var usPrivacyStatus: Int = 0
    var coppaStatus: Int = 0
    var consentString: String? = null
    var appContext: Context? = null
    val executor = Executors.newSingleThreadExecutor()

    fun fetchRegulations() {
        val shouldFetch = SdkState.getInstance().initialized

        if (!shouldFetch) return

        val context = appContext
        // Stays false when the context is null, the meta-data key is absent or reading the
        // manifest throws, and each of these cases ends the fetch.
        var enabledFlag = false

        try {
            val appInfo = context?.packageManager
                ?.getApplicationInfo(context?.packageName,
                    PackageManager.GET_META_DATA
                )
            appInfo?.metaData?.getBoolean("tapjoy.TJC_OPTION_ENABLE_REGULATIONS")?.let {
                enabledFlag = it
            }
        } catch (e: Exception) {
            Logger.error("Error reading regulations request flag from manifest: " + e.message)
        }

        if (!enabledFlag) {
            Logger.debug("TJRegulationsRequest feature is not enabled.")
            return
        }

        val regulations = DeferredTask(0)
        executor.submit(regulations)
    }

    fun saveConsentStatus(status: Int) {
        consentStatus = status
        // Nothing is saved for status 0 or before appContext is assigned, and status 3 deletes the
        // stored value instead of writing one.
        if (appContext != null && consentStatus != 0) {
            if (consentStatus == 3) {
                appContext!!.getSharedPreferences(
                        "tjcPrefrences", Context.MODE_PRIVATE
                )?.edit()?.remove("cgdpr")?.apply()
            } else {
                SharedPrefsStore(appContext!!, "tjcPrefrences")
                        .put(StringBuilderHelper.toConsentValue(consentStatus), "cgdpr")
            }
        }
    }

    companion object {

        @JvmField
        var instance: RegulationsManager? = null

        @JvmStatic
        fun getInstance(): RegulationsManager =
            instance ?: RegulationsManager().apply {
                instance = this
            }
    }
}
