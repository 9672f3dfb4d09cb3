// Stand-in for the Helpshift SDK.
package support;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the support SDK's tasks one after another on the main looper.
 */
public final class TaskQueue {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void post(Runnable task) {
        handler.post(task);
    }
}
