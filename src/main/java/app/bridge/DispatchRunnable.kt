package app.bridge

import android.webkit.ValueCallback
import com.welmevel.sup.android.WebViewBridge

/**
 * Defers a script evaluation onto the WebView's thread (selector 26): first is the bridge, third
 * the script and second the callback. Its other selectors stay in DispatchRunnable.unbuilt.kt, out
 * of the build.
 */
class DispatchRunnable : Runnable {
  /**
   * The parameter order is first, third, second. Most branches pass third before second, so
   * callers must keep this order.
   */
  constructor(first: Any?, third: Any?, second: Any?, selector: Int) {
    this.selector = selector
    this.first = first
    this.second = second
    this.third = third
  }

  override fun run() {
    // The selector picks which deferred call runs with the stored arguments.
    when (selector) {
      26 -> {
        val bridge = first as WebViewBridge
        val script = third as String
        val callback = second as ValueCallback<String>?
        val webView = bridge.webView
        // With no WebView the script is dropped and the callback is never invoked.
        if (webView != null) {
          webView.evaluateJavascript(script, callback)
        }
      }
    }
  }

  @JvmField
  val first: Any?

  @JvmField
  val second: Any?

  @JvmField
  val selector: Int

  @JvmField
  val third: Any?
}
