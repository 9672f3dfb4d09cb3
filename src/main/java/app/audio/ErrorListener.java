/*
 * Handles playback errors for one SupMediaPlayer by recording state 9, then logging and recording
 * the error codes with the asset name when an error track is attached.
 */
package app.audio;

import android.media.MediaPlayer;
import android.util.Log;

public final class ErrorListener implements MediaPlayer.OnErrorListener {
    public final SupMediaPlayer player;

    public ErrorListener(SupMediaPlayer player) {
        this.player = player;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        SupMediaPlayer player = this.player;
        player.setState(9);
        SoundPlayer track = player.errorTrack;
        if (track != null) {
            StringBuilder builder = new StringBuilder();
            String message = builder.append("SupMediaPlayer | onError | what: " + what + ", extra: " + extra + " file:").append(track.assetName).append(", details: https://developer.android.com/reference/android/media/MediaPlayer.OnErrorListener").toString();
            Log.e("j4.o", message);
            track.activity.recordErrorMessage(message);
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            return true;
        } else {
            // With no error track, false lets MediaPlayer call the completion listener as well,
            // which then overwrites state 9 with 8.
            return false;
        }
    }
}
