package app.cache

/**
 * Holds cached Tapjoy metadata and file path.
 */
class TapjoyCacheData(
    val url: String,
    val localFilePath: String,
    val expiresAt: Long,
    val offerId: String?
) {
    /**
     * Determines the file extension and maps it to the corresponding MIME type.
     */
    val mimeType: String
        get() {
            var urlTemp = url
            // Drops one trailing dot, so "page.html." still yields "html".
            if (urlTemp.endsWith(".")) {
                urlTemp = urlTemp.substring(0, urlTemp.length - 1)
            }
            // The extension is everything after the last dot and must match a key exactly, case
            // included. A URL with no dot gives an empty extension and falls to the binary
            // default.
            val extension = if (urlTemp.lastIndexOf('.') != -1) {
                urlTemp.substring(urlTemp.lastIndexOf('.') + 1)
            } else ""

            // create MIME type string
            return when (extension) {
                "html" -> "text/html"
                "css" -> "text/css"
                "js" -> "text/javascript"
                else -> "application/octet-stream"
            }
        }

    /**
     * Returns true if all object fields are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TapjoyCacheData) return false

        if (url != other.url) return false
        if (localFilePath != other.localFilePath) return false
        if (expiresAt != other.expiresAt) return false
        if (offerId != other.offerId) return false

        return true
    }

    /**
     * Returns the hashcode of object fields.
     */
    override fun hashCode(): Int {
        // Uses the same four fields as equals, so equal objects hash equally. A null offerId
        // contributes 0.
        var result = url.hashCode()
        result = 31 * result + localFilePath.hashCode()
        result = 31 * result + expiresAt.hashCode()
        result = 31 * result + (offerId?.hashCode() ?: 0)
        return result
    }

    /**
     * Returns all data fields.
     */
    override fun toString(): String {
        return "TapjoyCacheData(url=$url, localFilePath=$localFilePath, expiresAt=$expiresAt, offerId=$offerId)"
    }
}
