package timing;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs task on the main looper every interval milliseconds while running is set. The tick that
 * does it is com.ironsource.adapters.applovin.a_2 kind 21; clearing the handler's queue stops it.
 */
public final class HandlerTimer {
    /**
     * The action queue asks the page for its queued actions this often.
     */
    public static final long POLL_INTERVAL_MILLIS = 500L;

    /**
     * Owned by this timer alone, so removeCallbacksAndMessages(null) stops only its ticks.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable task;
    public final long interval = POLL_INTERVAL_MILLIS;
    public boolean running;

    public HandlerTimer(Runnable task) {
        this.task = task;
    }
}
