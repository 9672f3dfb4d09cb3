// Stand-in for androidx.core NotificationManagerCompat.
package androidx.core.app;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Wraps the system NotificationManager.
 */
public final class NotificationManagerCompat {
    private final NotificationManager notificationManager;

    private NotificationManagerCompat(Context context) {
        this.notificationManager = context.getSystemService(NotificationManager.class);
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    /**
     * Always asks NotificationManager; AndroidX uses app ops below API 24.
     */
    public boolean areNotificationsEnabled() {
        return notificationManager.areNotificationsEnabled();
    }
}
