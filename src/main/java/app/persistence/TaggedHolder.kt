package app.persistence

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.Log
import com.welmevel.sup.android.AppLogger
import com.welmevel.sup.android.MainActivity
import com.welmevel.sup.android.PreferencesStore

/**
 * The app's last-session holder (kind 21): first is the preferences, second the last user action
 * of the previous session, third the reason the previous process ended. Its other roles stay in
 * TaggedHolder.unbuilt.kt, out of the build.
 */
class TaggedHolder {

    // Selects which of the merged roles this holder plays; the members read first, second and third accordingly.
    @JvmField
    val kind: Int

    @JvmField
    var first: Any? = null

    @JvmField
    var second: Any? = null

    @JvmField
    var third: Any? = null

    constructor(activity: MainActivity, tracker: AppLogger, settings: PreferencesStore) {
        kind = 21
        var reason = ""
        third = ""
        first = settings
        // second holds the stored "lastUserAction", or "" when none has been saved.
        second = settings.preferences.getString("lastUserAction", "")
        val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val exitInfos = activityManager.getHistoricalProcessExitReasons(activity.packageName, 0, 0)
            if (exitInfos.isEmpty()) {
                Log.i("d3.s", "No exit info found")
            } else {
                // Only the first exit record is read. Codes missing from this list leave the
                // reason as "", and so does API below 30 or an empty history.
                when ((exitInfos[0] as ApplicationExitInfo).reason) {
                    0 -> reason = "REASON_UNKNOWN"
                    2 -> reason = "REASON_SIGNALED"
                    3 -> reason = "REASON_LOW_MEMORY"
                    4 -> reason = "REASON_CRASH"
                    5 -> reason = "REASON_CRASH_NATIVE"
                    6 -> reason = "REASON_ANR"
                    7 -> reason = "REASON_INITIALIZATION_FAILURE"
                    9 -> reason = "REASON_EXCESSIVE_RESOURCE_USAGE"
                    12 -> reason = "REASON_DEPENDENCY_DIED"
                    13 -> reason = "REASON_OTHER"
                    14 -> reason = "REASON_FREEZER"
                    else -> {
                    }
                }
                Log.i("d3.s", "Exit info: $reason")
                third = reason
            }
        }
    }

}
