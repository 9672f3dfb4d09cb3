package modules;

import com.welmevel.sup.android.MainActivity;

/**
 * Holds the activity that asks for the user's age signals, and their result once it arrives.
 */
public final class AgeManager {
    public final MainActivity activity;
    public Object result = null;

    public AgeManager(MainActivity activity) {
        this.activity = activity;
    }
}
