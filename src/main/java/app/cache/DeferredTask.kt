package app.cache

import android.webkit.CookieManager

/**
 * Runs one step picked by taskId: 4 writes the WebView's cookies to storage. Its other steps stay
 * in DeferredTask.unbuilt.kt, out of the build.
 */
class DeferredTask(
    val taskId: Int
) : Runnable {

    override fun run() {
        when (taskId) {
            4 -> {
                CookieManager.getInstance().flush()
            }
        }
    }
}
