/*
 * Callback for the preload manager: kind 0 deletes a URL's entries from both asset stores during
 * cleanup, and any other kind marks the given asset as in progress.
 */
package preload

class InAppPreloadCallback(
    val owner: AssetPreloadManager,
    val kind: Int
) : Function1<Any?, Unit> {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                val url = value as String
                val manager = owner
                manager.fileStore.stateHolder.removePref(url)
                manager.inAppAssetsStore.stateHolder.removePref(url)
            }
            else -> {
                val meta = value as kotlin.Pair<Any?, Any?>
                AssetPreloadManager.notifyStatus(meta, PreloadStatus.IN_PROGRESS)
            }
        }
    }
}
