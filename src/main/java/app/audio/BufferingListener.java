/*
 * Logs each buffering progress report from the media player, together with the file of the
 * SupMediaPlayer that owns this listener.
 */
package app.audio;

import android.media.MediaPlayer;
import android.util.Log;


public final class BufferingListener implements MediaPlayer.OnBufferingUpdateListener {
    public final SupMediaPlayer player;

    public BufferingListener(SupMediaPlayer player) {
        this.player = player;
    }

    @Override
    public final void onBufferingUpdate(MediaPlayer mediaPlayer, int percentage) {
        SupMediaPlayer player = this.player;
        StringBuilder builder = new StringBuilder();
        // With percentage 50 the message reads "onBufferingUpdate | percentage: 50 (" followed by
        // the player's file and ")".
        String message = builder.append("onBufferingUpdate | percentage: " + percentage + " (").append(player.file).append(")").toString();
        Log.d("j4.l", message);
    }
}
