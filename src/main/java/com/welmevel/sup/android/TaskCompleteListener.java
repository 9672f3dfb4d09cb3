/*
 * Completion listener for Play services tasks whose kind picks the handler. 0 passes a review-info
 * task to MainActivity.handleReviewInfo. Any other kind treats the result as an FCM registration
 * token and hands it to CleverTap's push providers.
 */
package com.welmevel.sup.android;

import android.util.Log;

import pushsdk.CleverTapWrapper;
import app.persistence.PreferenceStore;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewManager;

public final class TaskCompleteListener implements OnCompleteListener {
   public final int kind;
   public final Object listener;
   public final Object task;

   public TaskCompleteListener(int kind, Object listener, Object task) {
      this.kind = kind;
      this.listener = listener;
      this.task = task;
   }

   @Override
   public void onComplete(Task completedTask) {
      switch (this.kind) {
         case 0: {
            MainActivity.handleReviewInfo((MainActivity) this.listener, (ReviewManager) this.task, completedTask);
            return;
         }
         default: {
            PreferenceStore preferenceStore = (PreferenceStore) this.listener;
            CleverTapWrapper cleverTapWrapper = (CleverTapWrapper) this.task;
            // A failed fetch is only logged with its exception, and CleverTap is not called.
            if (!completedTask.isSuccessful()) {
               Log.e("d3.e", "Fetching FCM registration token failed", completedTask.getException());
            } else {
               // getResult is read only after isSuccessful, since it throws on a failed task.
               String token = (String) completedTask.getResult();
               cleverTapWrapper.api.pushProviders.handleToken(token);
            }
            return;
         }
      }
   }
}
