package common;

import android.app.NotificationChannel;

/**
 * Settings applied to a notification channel before it is created.
 */
public final class ChannelConfigurator {
    private ChannelConfigurator() {
    }

    /**
     * The general channel keeps the defaults it was built with.
     */
    public static void configure(NotificationChannel channel) {
    }
}
