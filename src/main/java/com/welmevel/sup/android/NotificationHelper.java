package com.welmevel.sup.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import java.util.Base64;

/**
 * Thin static wrappers around notification, receiver, audio-focus and Base64
 * platform APIs.
 */
public abstract class NotificationHelper {

    /**
     * Look up the {@code com.google.android.gms.availability} notification channel.
     */
    public static NotificationChannel getAvailabilityChannel(NotificationManager notificationManager) {
        // Returns null while the channel has not been created.
        return notificationManager.getNotificationChannel("com.google.android.gms.availability");
    }

    /**
     * Create the "general" notification channel at high importance.
     */
    public static NotificationChannel createGeneralChannel() {
        // The id "general" must match the id used when posting notifications.
        return new NotificationChannel("general", "General Notifications", NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * Create the offline notification channel with the given importance level.
     */
    public static NotificationChannel createOfflineChannel(int importance) {
            // This id must stay identical to the one in getOfflineChannel, or lookups return null.
            return new NotificationChannel("offline_notification_channel", "AdMob Offline Notifications", importance);
    }

    /**
     * Look up the offline notification channel by its ID.
     */
    public static NotificationChannel getOfflineChannel(NotificationManager notificationManager) {
        return notificationManager.getNotificationChannel("offline_notification_channel");
    }

    /**
     * Create the {@code com.google.android.gms.availability} channel with the
     * given name at high importance.
     */
    public static NotificationChannel createAvailabilityChannel(String channelName) {
             // This id must stay identical to the one in getAvailabilityChannel.
             return new NotificationChannel("com.google.android.gms.availability", channelName, NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * Register a null receiver for the filter with the not-exported flag and
     * return the current sticky intent, if any.
     */
    public static Intent registerReceiverUnexported(Context context, IntentFilter intentFilter) {
        // With a null receiver nothing stays registered; only the current sticky intent, or null,
        // is returned.
        return context.registerReceiver(null, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Create a new AudioFocusRequest.Builder requesting audio focus gain.
     */
    public static AudioFocusRequest.Builder newAudioFocusBuilder() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Configure the builder so playback is not paused when ducked.
     */
    public static AudioFocusRequest.Builder configureAudioFocus(AudioFocusRequest.Builder builder) {
        // With false, playback keeps running when ducked instead of the app being expected to
        // pause.
        return builder.setWillPauseWhenDucked(false);
    }

    /**
     * Does nothing.
     */
    public static void placeholder() {
    }

    /**
     * Decode the first embedded Base64 blob.
     */
    public static byte[] decodeEmbeddedBlob(Base64.Decoder decoder) {
        // Invalid Base64 input makes decode throw IllegalArgumentException.
        return decoder.decode("eyJwcmltYXJ5S2V5SWQiOjMwODI3ODA4ODgsImtleSI6W3sia2V5RGF0YSI6eyJ0eXBlVXJsIjoidHlwZS5nb29nbGVhcGlzLmNvbS9nb29nbGUuY3J5cHRvLnRpbmsuRWNkc2FQdWJsaWNLZXkiLCJ2YWx1ZSI6IkVnWUlBeEFDR0FFYUlRQkEyWW5HaWFpc3pEcGtJcWpjalorUTJ2alFUUldQZjhFcTlkZVlhNFpKa3lJaEFCQWFESTd6QWJkQXVpQmlnOWdHSkJ1VTUzSGg5Z0RCa0t2amswS2tabDhjIiwia2V5TWF0ZXJpYWxUeXBlIjoiQVNZTU1FVFJJQ19QVUJMSUMifSwic3RhdHVzIjoiRU5BQkxFRCIsImtleUlkIjozMDgyNzgwODg4LCJvdXRwdXRQcmVmaXhUeXBlIjoiVElOSyJ9XX0=");
    }

    /**
     * Decode the second embedded Base64 blob.
     */
    public static byte[] decodeSecondaryBlob(Base64.Decoder decoder) {
        // Invalid Base64 input makes decode throw IllegalArgumentException.
        return decoder.decode("eyJwcmltYXJ5S2V5SWQiOjMzMTUxOTk4MTksImtleSI6W3sia2V5RGF0YSI6eyJ0eXBlVXJsIjoidHlwZS5nb29nbGVhcGlzLmNvbS9nb29nbGUuY3J5cHRvLnRpbmsuRWNkc2FQdWJsaWNLZXkiLCJ2YWx1ZSI6IkVnWUlBeEFDR0FFYUlRQVNoRGZwOUM5QjcrMU1nMmJQbHJ5WExPOHVScDd6YWZJMldSYURmR1ZqVmlJaEFJNFZzTmVrcCs0bVY0d2toZlhVb3pQZWs5TjgxcUdIK2plNnhjOFpoQkhQIiwia2V5TWF0ZXJpYWxUeXBlIjoiQVNZTU1FVFJJQ19QVUJMSUMifSwic3RhdHVzIjoiRU5BQkxFRCIsImtleUlkIjozMzE1MTk5ODE5LCJvdXRwdXRQcmVmaXhUeXBlIjoiVElOSyJ9XX0=");
    }
}
