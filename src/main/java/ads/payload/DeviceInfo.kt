/*
 * Builds a one-time snapshot of device and account details into public fields, all read once
 * during construction. Language and time zone come from the JVM defaults, and the SDK version and
 * debug flag come from SdkInfo. The account state, the OS release and a light or dark theme
 * complete the snapshot. Later changes to any of these sources are not reflected in an existing
 * instance.
 */
package ads.payload

import android.app.UiModeManager
import android.content.Context
import android.os.Build
import core.AccountState
import core.AppHolder
import core.SdkInfo
import platform.PlatformInfo
import java.util.Locale
import java.util.TimeZone

/**
 * Snapshot of locale, SDK, account, OS and UI theme state.
 */
class DeviceInfo {
    @JvmField var language: String? = null
    @JvmField var sdkVersion: String? = null
    @JvmField var debugEnabled: Boolean? = null
    @JvmField var hasAccount = false
    @JvmField var accountId: String? = null
    @JvmField var platformName: String? = null
    @JvmField var osVersion: String? = null
    @JvmField var timeZone: String? = null
    @JvmField var uiTheme: String? = null
    @JvmField val platformInfo: PlatformInfo

    init {
        platformInfo = PlatformInfo()
        language = Locale.getDefault().language
        sdkVersion = SdkInfo.version
        debugEnabled = SdkInfo.debug
        // hasAccount needs both a non-empty id and the hasAccount flag. accountId additionally
        // needs a logged-in user; otherwise it becomes an empty string, never null.
        hasAccount = AccountState.accountId.isNotEmpty() && AccountState.hasAccount
        accountId = if (AccountState.accountId.isNotEmpty() && AccountState.isLoggedIn()) {
            AccountState.accountId
        } else {
            ""
        }
        platformName = "android"
        osVersion = Build.VERSION.RELEASE
        timeZone = TimeZone.getDefault().id
        var uiModeManager: UiModeManager? = null
        val context: Context? = AppHolder.getInstance().getContext()
        if (context != null) {
            uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        }
        // The theme is "dark" only when night mode is explicitly on. A missing context, a missing
        // UiModeManager, or auto night mode all give "light".
        if (uiModeManager?.nightMode == UiModeManager.MODE_NIGHT_YES
        ) {
            this.uiTheme = "dark"
        } else {
            this.uiTheme = "light"
        }
    }
}
