// Stand-in for androidx.core NotificationManagerCompat.
package g0;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Wraps the system NotificationManager.
 */
public final class y0_2 {
    public final NotificationManager b;

    public y0_2(Context context) {
        this.b = context.getSystemService(NotificationManager.class);
    }
}
