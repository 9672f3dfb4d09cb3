/*
 * Keeps the registered sounds in a concurrent map keyed by file name and routes fade, pause,
 * volume, stop and release requests to each track's SupMediaPlayer. Register, fade, pause and
 * setVolume do nothing while enabled is false. Lookups and registrations report failures to the
 * web layer through sendSoundError with codes 1 to 3. releaseAll frees every player and saves its
 * playing flag and position on the track, marking the track mountPending.
 */
package app.audio;

import android.os.Handler;
import android.util.Log;

import com.welmevel.sup.android.AppLogger;
import com.welmevel.sup.android.MainActivity;
import com.welmevel.sup.android.WebViewBridge;

import java.util.concurrent.ConcurrentHashMap;

public final class MediaManager {
    /**
     * Keyed by the same file string that callers pass to every method; there is at most one track
     * per key.
     */
    public final ConcurrentHashMap<String, SoundPlayer> tracks = new ConcurrentHashMap<>();
    public final MainActivity activity;
    /**
     * Starts false. It gates register, fade, pause and setVolume, but not releaseAll or stopAll.
     */
    public boolean enabled;
    public final WebViewBridge bridge;
    public final AppLogger logger;

    public MediaManager(MainActivity activity, WebViewBridge bridge, AppLogger logger) {
        this.activity = activity;
        this.bridge = bridge;
        this.logger = logger;
    }

    public final void fade(String file, float fromVolume, float toVolume, float durationMs) {
        if (this.enabled) {
            String logFade = "fade: " + file;
            Log.d("j4.m", logFade);
            SoundPlayer track = this.getTrack(file);
            if (track != null) {

                Handler handler = track.handler;

                String logVolume = "fade: " + track.assetName;
                Log.d("j4.o", logVolume);

                // Clearing the handler first cancels any earlier fade step still waiting, so two
                // fades never run on one track at the same time.
                handler.removeCallbacksAndMessages(null);

                VolumeFader fader = new VolumeFader(track, fromVolume, toVolume, durationMs);
                // The fader is kept on the track so it can be reached after this call returns.
                track.fader = fader;
                // The first step waits a quarter of the duration. For example, 1000 ms waits 250
                // ms, and 10 ms gives 2.5, which the cast truncates to 2.
                handler.postDelayed(fader, (long) (fader.durationMs / 4.0F));
            }
        }
    }

    public final SoundPlayer getTrack(String file) {
        // ConcurrentHashMap rejects a null key, so a null file throws NullPointerException here
        // instead of being reported.
        SoundPlayer track = this.tracks.get(file);
        if (track == null) {
            String message = "audio hasn't been registered: " + file;
            // Error code 3 tells the web layer that the file is not registered; callers then get
            // null and skip the action.
            bridge.sendSoundError(3, message);
            Log.e("j4.m", message);
            return null;
        } else {
            return track;
        }
    }

    public final void pause(String file) {
        if (this.enabled) {
            String message = "pause: " + file;
            Log.d("j4.m", message);
            SoundPlayer track = this.getTrack(file);
            if (track != null) {
                StringBuilder info = new StringBuilder();
                String logInfo = info.append("pause: ").append(track.assetName).toString();
                Log.d("j4.o", logInfo);
                SupMediaPlayer player = track.mediaPlayer;
                // A track whose player has been released has a null player, and pausing it does
                // nothing.
                if (player != null) {
                    player.pause();
                }
            }
        }
    }

    public final void register(String file, boolean looping) {
        if (!this.enabled) return;
        
        String msg = "register: " + file;
        Log.d("j4.m", msg);

        if (this.tracks.containsKey(file)) {
            // A file with this name has already been registered
            String warning = "File already registered: " + file;
            // Code 1 reports a duplicate; the existing track is kept and the new looping flag is
            // ignored.
            this.bridge.sendSoundError(1, warning);
            Log.w("j4.m", warning);
        } else {
            try {
                this.tracks.put(file, new SoundPlayer(file, looping, this.activity, this.bridge, this.logger));
            } catch (AudioLoadException e) {
                // The track could not be created
                this.bridge.sendSoundError(2, e.getMessage());
                this.activity.recordException(e.getMessage(), e);
            }
        }
    }

    public final void releaseAll() {
        for (SoundPlayer track : this.tracks.values()) {
            // A track already released and waiting to be mounted again has no player to free, so
            // it is skipped.
            if (track.mountPending) {
                continue;
            }
            SupMediaPlayer player = track.mediaPlayer;
            if (player != null) {
                // The playing flag and position are saved before release, because the released
                // player can no longer report them.
                track.playing = player.isPlaying();
                if (track.playing) {
                    track.position = track.mediaPlayer.getCurrentPosition();
                }
                track.mediaPlayer.release();
            }
            // The null is set even when there was no player, so later calls see the track as
            // released.
            track.mediaPlayer = null;

            // Dropping pending handler work stops any fade that would otherwise touch the released
            // player.
            track.handler.removeCallbacksAndMessages(null);
            StringBuilder builder = new StringBuilder();
            String message = builder.append("release: ").append(track.assetName).append("(loop:").append(track.looping).append("/volume:").append(track.volume).append("/isPlaying:").append(track.playing).append("/currentPosition:").append(track.position).append(")").toString();
            Log.d("j4.o", message);
            track.mountPending = true;
        }
    }

    /**
     * Stops every registered track; a released track has no player and is left as it is.
     */
    public final void stopAll() {
        for (SoundPlayer track : this.tracks.values()) {
            track.stop();
        }
    }

    public final void setVolume(String file, float volume) {
        if (this.enabled) {
            String log = "volume: " + file;
            Log.d("j4.m", log);
            SoundPlayer track = this.getTrack(file);
            if (track != null) {

                StringBuilder builder = new StringBuilder();
                String logSpec = builder.append("volume: ").append(track.assetName).append(" current: ").append(track.volume).append(" new:").append(volume).toString();
                Log.d("j4.o", logSpec);

                // Floats are compared exactly, so only a changed value reaches the player.
                if (track.volume != volume) {
                    SupMediaPlayer player = track.mediaPlayer;
                    if (player != null) {
                        player.setVolume(volume, volume);
                    }
                    // The value is stored even without a player, so the track keeps the requested
                    // volume after it is released.
                    track.volume = volume;
                }
            }
        }
    }
}
