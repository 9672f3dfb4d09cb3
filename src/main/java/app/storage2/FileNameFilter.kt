package app.storage2

import com.clevertap.android.sdk.CleverTapInstanceConfig
import config.Config
import java.io.File
import java.io.FilenameFilter

// kind 0 matches names starting with the target prefix; any other kind matches the in-app files of the target's config
class FileNameFilter(
    val target: Any,
    val kind: Int
) : FilenameFilter {

    /**
     * Only the entry name s is tested; the directory is ignored.
     */
    override fun accept(
        file: File,
        s: String
    ): Boolean {
        // Target's type must match kind; both branches cast unchecked, so a mismatch throws
        // ClassCastException.
        return when(kind) {
            0 -> s.startsWith(target as String)
            else -> s.contains("inApp", false) &&
                    s.endsWith(((target as Config).config as CleverTapInstanceConfig).a + ".xml", false)
        }
    }
}
