/*
 * Routes three asynchronous results to the owning MainActivity: an activity result, cast to
 * Boolean, goes to the notification-permission handler; a completed Task goes to the Firebase
 * token handler; and a failure's exception is recorded by the activity.
 */
package com.welmevel.sup.android;

import androidx.activity.result.ActivityResultCallback;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

public final class ActivityCallbacks implements ActivityResultCallback, OnCompleteListener, OnFailureListener {

	public final MainActivity activity;


	public ActivityCallbacks(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onActivityResult(Object result) {
		MainActivity.handleNotificationPermissionResult(activity, (Boolean) result);
	}

	@Override
	public final void onComplete(Task task) {
		MainActivity.handleFirebaseTokenTask(activity, task);
	}

	@Override
	public final void onFailure(Exception exception) {
		activity.recordException(exception);
	}
}
