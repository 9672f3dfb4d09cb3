/*
 * Fades a SoundPlayer's volume from a start level to an end level in four equal steps, reposting
 * itself on the player's main-looper handler a quarter of the duration apart. Each step writes the
 * level both to the player's volume field and to its current SupMediaPlayer, so a rebuilt player
 * picks the fade up.
 */
package app.audio;

import android.os.Handler;
import android.util.Log;


public final class VolumeFader implements Runnable {
    public final SoundPlayer player;
    public final float endVolume;
    public final float startVolume;
    public final float durationMs;

    public int step;

    public VolumeFader(SoundPlayer player, final float startVolume, final float endVolume, final float duration) {
        this.player = player;
        // The duration arrives in seconds and is kept in milliseconds, so 2 seconds becomes 2000.
        this.durationMs = duration * 1000f;
        this.endVolume = endVolume;
        this.startVolume = startVolume;
        this.step = 1;
    }

    @Override
    public final void run() {
        final SoundPlayer soundPlayer = player;
        final Handler videoHandler = soundPlayer.handler;
        final float volumeRange = endVolume - startVolume;
        final float stepIncrement = volumeRange / 4;
        boolean finished = step >= 4;
        final SupMediaPlayer mediaPlayer = soundPlayer.mediaPlayer;
        if (mediaPlayer == null) {
            // player already released: end the fade
            finished = true;
        } else {
            // Example: a fade from 0 to 1 gives 0.25, 0.5 and 0.75 on steps 1 to 3, then exactly
            // 1.0 on step 4.
            final float volume = finished ? endVolume : startVolume + (stepIncrement * step);
            soundPlayer.volume = volume;
            mediaPlayer.setVolume(volume, volume);
        }
        Log.d("j4.o", "fade | from:" + startVolume + " to: " + endVolume + " step:" + step + " duration:" + durationMs + " volume: " + player.volume);
        if (finished) {
            // Clears every pending callback and message on the shared handler, not only this
            // fader, and detaches the fade from the player.
            videoHandler.removeCallbacksAndMessages(null);
            soundPlayer.fader = null;
        } else {
            step++;
            final VolumeFader currentFader = soundPlayer.fader;
            // With a duration of 2000 ms, the next step follows after 500 ms.
            videoHandler.postDelayed(
                    currentFader,
                    (long) (currentFader.durationMs / 4));
        }
    }

}
