/*
 * Runnable whose kind picks the job: 0 hands a Firebase token task to
 * MainActivity.processFirebaseToken, and any other kind loads a URL into the GameModule's WebView.
 * client and task are cast to whatever the chosen case needs, so a mismatched pair throws
 * ClassCastException in run.
 */
package com.welmevel.sup.android;

import android.util.Log;

import com.google.android.gms.tasks.Task;

public final class MainActivityRunnable implements Runnable {
   public final int kind;
   public final Object client;
   public final Object task;

   public MainActivityRunnable(int kind, Object client, Object task) {
      this.kind = kind;
      this.client = client;
      this.task = task;
   }

   @Override
   public void run() {
      switch (this.kind) {
         case 0: {
            MainActivity.processFirebaseToken((MainActivity) this.client, (Task) this.task);
            return;
         }
         default: {
            GameModule gameModule = (GameModule) this.client;
            String url = (String) this.task;
            if (gameModule.webView != null) {
               String message = "postURLLoad >>>> " + url;
               Log.i("com.welmevel.sup.android.j0", message);
               gameModule.webView.loadUrl(url);
            }
            return;
         }
      }
   }
}
