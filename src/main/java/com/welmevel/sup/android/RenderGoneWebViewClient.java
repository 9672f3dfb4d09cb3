/*
 * Reacts to a WebView's renderer process dying, deciding by whether the activity is in the
 * background.
 */
package com.welmevel.sup.android;

import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class RenderGoneWebViewClient extends WebViewClient {
   public final String tag;
   public final GameModule gameModule;
   public RenderGoneWebViewClient(GameModule gameModule, String tag) {
      super();
      this.gameModule = gameModule;
      this.tag = tag;
   }

   @Override
   public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
      // In the background it returns false, which under the WebViewClient contract lets the system
      // kill the app. In the foreground it logs with the tag and returns true, marking the crash
      // handled.
      if (gameModule.activity.isInBackground()) {
         return false;
      }
      Log.e("com.welmevel.sup.android.j0", "failedLoadingView onRenderProcessGone: ".concat(this.tag));
      return true;
   }
}
