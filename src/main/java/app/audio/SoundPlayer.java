/*
 * Plays one asset as audio through a SupMediaPlayer that it can tear down and rebuild. The
 * constructor and remount() both go through prepare(), which creates a fresh player, loads the
 * asset and starts asynchronous preparation. remount() then restores the saved looping flag,
 * volume, position and playing flag on the new player. The volume field is shared with
 * VolumeFader, whose steps run on the main-looper handler and write the current level back here.
 */
package app.audio;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welmevel.sup.android.AppLogger;
import com.welmevel.sup.android.MainActivity;
import com.welmevel.sup.android.SupMainActivity;
import com.welmevel.sup.android.WebViewBridge;

import java.io.IOException;

import status.RegistrationStatus;

public final class SoundPlayer {
    public static final int INITIAL_STATE = 0;
    public final AppLogger logger;
    public final SupMainActivity activity;
    public final String assetName;
    public final boolean looping;
    public final WebViewBridge bridge;

    /**
     * Last volume applied, starting at full level; VolumeFader updates it each step so remount()
     * can reapply it to a rebuilt player.
     */
    public float volume = 1.0f;
    public int position;
    /**
     * Read by remount() to decide whether to start the rebuilt player.
     */
    public boolean playing = false;
    /**
     * remount() does nothing unless this is true, and sets it back to false once the player has
     * been rebuilt.
     */
    public boolean mountPending = false;
    /**
     * Bound to the main looper, so fade steps posted here run on the main thread; VolumeFader
     * clears every callback and message on it when a fade ends.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Fade in progress, or null; VolumeFader sets it back to null after its last step.
     */
    public VolumeFader fader = null;

    public SupMediaPlayer mediaPlayer = null;

    public SoundPlayer(
            String assetName,
            boolean looping,
            MainActivity activity,
            WebViewBridge bridge,
            final AppLogger logger) throws AudioLoadException {

        this.assetName = assetName;
        this.looping = looping;
        this.position = 0;

        this.activity = activity;
        this.bridge = bridge;
        this.logger = logger;
        // prepare() assigns mediaPlayer, which is why looping can only be set afterwards; an
        // AudioLoadException from it leaves the constructor.
        prepare();
        mediaPlayer.setLooping(looping);
    }

    public final void remount() throws AudioLoadException {
        if (!mountPending) {
            return;
        }
        // Read before prepare() so the state from before the rebuild decides whether playback
        // resumes.
        final boolean shouldPlay = playing;
        Log.d("j4.o", "mount: " + assetName + "(loop:" + looping + "/volume:" + volume + "/isPlaying:" + playing + "/" + position + ")");
        prepare();
        mediaPlayer.setLooping(looping);
        mediaPlayer.setVolume(volume, volume);

        // Returns the new player to the saved position before playback may restart.
        mediaPlayer.seekTo(position);
        if (shouldPlay) {
            play();
        }

        if (fader != null) {
            final VolumeFader currentFader = fader;
            // Resumes an interrupted fade on the new player after a quarter of its duration, the
            // same interval VolumeFader waits between its own steps.
            handler.postDelayed(fader, (long) (currentFader.durationMs / 4));
        }
        mountPending = false;

    }

    /**
     * Always builds a new SupMediaPlayer and makes it current before loading, then prepares it
     * asynchronously. A missing or unreadable asset releases the new player and throws
     * AudioLoadException. An IllegalStateException from setDataSource is only reported, and
     * prepareAsync still runs.
     */
    public final void prepare() throws AudioLoadException {
        Log.d("j4.o", "register: " + assetName + "(loop: " + looping + ")");

        final SupMediaPlayer newPlayer = new SupMediaPlayer(assetName, this, this, this, logger);
        mediaPlayer = newPlayer;
        final AssetManager assets = activity.getAssets();

        switch(RegistrationStatus.ordinal(newPlayer.state)) {
            case 2:
            case 9:
                break;
            case 0:
                try {
                    // try-with-resources closes the descriptor once setDataSource has used it; the
                    // start offset and length select the asset's bytes within the file the
                    // descriptor refers to.
                    try (AssetFileDescriptor afd = assets.openFd(newPlayer.file)) {
                        newPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        newPlayer.setState(2);
                    }
                } catch (final IOException | IllegalArgumentException e) {
                    newPlayer.release();
                    throw new AudioLoadException("Audio file not loaded.");
                } catch (IllegalStateException e) {
                    newPlayer.reportIllegalState("setDataSource", e);
                }
                break;
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                newPlayer.reset();
                break;
            // Any ordinal outside 0 to 9 is rejected rather than prepared.
            default:
                final int state = newPlayer.state;
                throw new UnsupportedPlayerStateException(state);
        }
        // Runs for every case that did not throw, including 2 and 9, where nothing was loaded or
        // reset here.
        mediaPlayer.prepareAsync();
    }

    public final void play() {
        Log.d("j4.o", "play: " + assetName);
        // Both play() and stop() do nothing while no player has been created.
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    public final void stop() {
        Log.d("j4.o", "stop: " + assetName);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }


}
