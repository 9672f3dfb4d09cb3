/*
 * Forwards each JavaScript console message from the WebView to Logcat at debug level, with a -JS
 * tag suffix and a source:line prefix.
 */
package com.welmevel.sup.android;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

public final class ConsoleLogChromeClient extends WebChromeClient {
   public final String tag;
   public final GameModule gameModule;
   public ConsoleLogChromeClient(GameModule gameModule) {
      super();
      this.gameModule = gameModule;
      this.tag = "com.welmevel.sup.android.j0" + "-JS";
   }

   @Override
   public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
      Log.d(this.tag, "(" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ") " + consoleMessage.message());
      // Returning true marks the message handled, so the WebView does not log it again.
      return true;
   }
}
