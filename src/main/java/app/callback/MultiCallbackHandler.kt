/*
 * Provides fixed build settings through a static map, and reads a string resource, the device ID
 * and a boolean resource flag through target, which each instance method casts to MainActivity.
 */
package app.callback

import android.provider.Settings
import com.welmevel.sup.android.MainActivity
import com.doradogames.conflictnations.worldwar3.R

/**
 * The app's configuration holder: target is the MainActivity whose resources supply the values.
 * Its other roles stay in MultiCallbackHandler.unbuilt.kt, out of the build.
 */
class MultiCallbackHandler(@JvmField val target:Any) {
    companion object {
        /**
         * JvmStatic lets Java callers call getBuildConfig on the class itself instead of through
         * Companion.
         */
        @JvmStatic
        fun getBuildConfig(): HashMap<String, Any> {
            // A new map is built on every call, so a caller's changes never reach later callers.
            val buildConfig = HashMap<String, Any>()
            buildConfig.put("DEBUG", false)
            buildConfig.put("APPLICATION_ID", "com.doradogames.conflictnations.worldwar3")
            buildConfig.put("BUILD_TYPE", "release")
            buildConfig.put("FLAVOR", "con_ww3")
            buildConfig.put("VERSION_CODE", 250)
            buildConfig.put("VERSION_NAME", "0.250")
            buildConfig.put("welmevelAppLevel", "live")
            return buildConfig
        }
    }

    /**
     * Throws ClassCastException whenever target is not a MainActivity.
     */
    fun getSource():String {
        return (target as MainActivity).getString(R.string.source)
    }

    fun getAndroidId():String? {
        // Settings getString returns null when the key has no value, hence the nullable result.
        return Settings.System.getString((target as MainActivity).contentResolver, Settings.System.ANDROID_ID)
    }

    fun isDidomiEnabled():Boolean {
        return (target as MainActivity).resources.getBoolean(R.bool.is_didomi_enabled)
    }
}
