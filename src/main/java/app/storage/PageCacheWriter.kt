/*
 * Runs one availability check for a request. The prepare callback sees the request first, then
 * checkAction decides availability and exactly one of the true or false callbacks runs. The
 * resulting boolean is stored in results under the request's first element and is returned paired
 * with it.
 */
package app.storage

import com.ironsource.sdk.controller.a0_2
import preload.InAppPreloadCallback
import preload.PreloadResultCallback

internal class PageCacheWriter(
    private val device: FileCache,
    private val __req: Pair<Any?, Any?>,
    private val prepareAction: InAppPreloadCallback,
    private val results: MutableMap<Any?, Any?>,
    private val checkAction: a0_2,
    private val onTrueAction: PreloadResultCallback,
    private val onFalseAction: PreloadResultCallback
) {
    fun invokeSuspend(): Pair<Any?, Any?> {
        // 1. Előkészítő callback meghívása
        prepareAction.invoke(__req)

        // 2. Kezdési idő
        val startTime = System.currentTimeMillis()

        // 3. Ellenőrzés: ad-e eredményt a checkAction
        val rawResult = checkAction.invoke(__req)

        // Any non-null return counts as available; only null routes to onFalseAction.
        val isAvailable = rawResult != null

        // 4. Callback meghívása
        if (isAvailable) {
            onTrueAction.invoke(__req)
        } else {
            onFalseAction.invoke(__req)
        }

        // 5. Befejezési idő
        val endTime = System.currentTimeMillis()

        // 6. Eredmény mentése és visszaadás
        results[__req.first] = isAvailable

        return Pair(__req.first, isAvailable)
    }
}
