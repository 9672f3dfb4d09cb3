/*
 * Runnable whose kind picks a WebView step: 0 logs that content loaded and posts step 2 to the
 * splash screen, and 1 posts the URL-loading step to the WebView. 2 hides the splash screen, and
 * any other kind loads the game URL. Posting to a view queues the step on the UI thread.
 */
package com.welmevel.sup.android;

import android.util.Log;
import android.view.View;

public final class WebViewStateRunnable implements Runnable {
   public final int kind;
   public final GameModule module;

   public WebViewStateRunnable(GameModule gameModule, int kind) {
      this.kind = kind;
      this.module = gameModule;
   }

   @Override
   public void run() {
      GameModule module = this.module;
      switch (this.kind) {
         case 0: {
            Log.i("com.welmevel.sup.android.j0", "onWebViewContentLoaded");
            module.splashScreen.post(new WebViewStateRunnable(module, 2));
            return;
         }
         case 1: {
            View view = module.webView;
            if (view != null) {
               view.post(new WebViewStateRunnable(module, 3));
            }
            return;
         }
         case 2: {
            View view = module.splashScreen;
            if (view != null) {
               // INVISIBLE, not GONE: the splash screen keeps its layout space.
               view.setVisibility(View.INVISIBLE);
            }
            return;
         }
         default: {
            module.loadGameUrl();
            return;
         }
      }
   }
}
