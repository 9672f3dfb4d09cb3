/*
 * Defines an IOException whose message names a file and can add a second file and a reason.
 */
package ads.payload

import java.io.File
import java.io.IOException

open class FilePathException : IOException {
    constructor(
        file: File,
        other: File?,
        reason: String?
    ) : super(
        buildString {
            append(file.toString())
            if (other != null) {
                append(" -> $other")
            }
            if (reason != null) {
                append(": $reason")
            }
        }
    )

    constructor(reason: String?) : super(reason)
}
