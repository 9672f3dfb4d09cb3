// Stand-in for the CleverTap SDK lifecycle callbacks.
package pushsdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows which activity is in the foreground.
 */
public final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public Activity current;

    /**
     * Empty here; CleverTap's own callback hands the new activity to the SDK, which reads push
     * data from its intent.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        current = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        current = null;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
