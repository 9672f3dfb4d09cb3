/*
 * Reports the outcome of one asset preload. Kind 0 saves the asset's metadata to both stores and
 * marks it successful, and any other kind marks it failed; either way the wrapped block then
 * receives the same pair.
 */
package preload

import stores.StoreWriter

class PreloadResultCallback(
    val owner: AssetPreloadManager,
    val callback: Function1<Any?, Unit>,
    val kind: Int
) : Function1<Any?, Unit> {
    override fun invoke(value: Any?) {
        val resultKind = kind
        val block = callback
        val manager = owner
        val meta = value as kotlin.Pair<Any?, Any?>
        when (resultKind) {
            0 -> {
                StoreWriter.saveMeta(meta, kotlin.Pair(manager.fileStore, manager.inAppAssetsStore))
                AssetPreloadManager.notifyStatus(meta, PreloadStatus.SUCCESSFUL)
                block.invoke(meta)
            }
            else -> {
                AssetPreloadManager.notifyStatus(meta, PreloadStatus.FAILED)
                block.invoke(meta)
            }
        }
    }
}
