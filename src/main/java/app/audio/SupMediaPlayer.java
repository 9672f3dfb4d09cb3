/*
 * Wraps MediaPlayer so that each call is checked against a tracked state before it reaches the
 * platform player. Every public call switches on RegistrationStatus.ordinal of the state.
 * Depending on the status, a call runs on the platform player and stores the new state, is queued
 * as a PlayerAction in pendingActions, is ignored silently, or is reported through
 * reportIllegalState. PreparedListener replays the queue after asynchronous preparation. The
 * listeners built in the constructor store completion (8) and error (9) states and use the three
 * SoundPlayer references to reach the web layer.
 */
package app.audio;

import android.media.MediaPlayer;
import android.util.Log;

import com.welmevel.sup.android.AppLogger;
import com.welmevel.sup.android.SupMainActivity;

import status.RegistrationStatus;
import utils.CollectionUtils;

import java.io.IOException;
import java.util.ArrayList;

public final class SupMediaPlayer extends MediaPlayer {

    public final String file;
    /**
     * Used only by CompletionListener to send the end-of-sound notice; null disables that notice.
     */
    public final SoundPlayer completionTrack;
    /**
     * Used only by ErrorListener; when it is null, errors are reported to MediaPlayer as
     * unhandled.
     */
    public final SoundPlayer errorTrack;
    /**
     * reportIllegalState reads this field without a null check, so it must be set whenever an
     * illegal call can happen.
     */
    public final SoundPlayer reportTrack;
    public final AppLogger logger;
    /**
     * Queued PlayerAction objects in call order, replayed and cleared by PreparedListener.
     */
    public final ArrayList pendingActions = new ArrayList<>();
    /**
     * The raw state code. Switches use RegistrationStatus.ordinal of it, not the code itself.
     */
    public int state = 1;

    public SupMediaPlayer(String file, SoundPlayer completionTrack, SoundPlayer errorTrack, SoundPlayer reportTrack, AppLogger logger) {
        // The listeners only keep this reference; they read file and the track fields later, when
        // MediaPlayer calls them back.
        this.setOnBufferingUpdateListener(new BufferingListener(this));
        this.setOnCompletionListener(new CompletionListener(this));
        this.setOnErrorListener(new ErrorListener(this));
        this.setOnInfoListener(new InfoListener(this));
        this.setOnPreparedListener(new PreparedListener(this));
        this.file = file;
        this.completionTrack = completionTrack;
        this.errorTrack = errorTrack;
        this.reportTrack = reportTrack;
        this.logger = logger;
    }

    public final void reportIllegalState(String func, IllegalStateException cause) {
        StringBuilder builder = new StringBuilder();
        // The text names the calling method, the readable state and the file, for example "pause
        // get called in an illegal state (state: ..., file: x)".
        String message = builder.append(func + " get called in an illegal state (state: " + CollectionUtils.stateName(this.state) + ", file: ").append(this.file).append(")").toString();
        SoundPlayer track = this.reportTrack;
        SupMainActivity activity = track.activity;
        // Error code 8 goes to the web layer first; then a caught exception is recorded with its
        // cause, and an exception-free state violation is recorded as a message.
        track.bridge.sendSoundError(8, message);
        if (cause == null) {
            activity.recordErrorMessage(message);
        } else {
            activity.recordException(message, cause);
        }

    }

    /**
     * Every transition is logged before it is stored.
     */
    public final void setState(int state) {
        String message = "Media Player State: " + CollectionUtils.stateName(state) + " (" + this.file + ')';
        Log.d("j4.l", message);
        this.state = state;
    }

    public final boolean isPlaying() {
        boolean playing;
        try {
            playing = super.isPlaying();
        } catch (RuntimeException e) {
            playing = false;
        }

        return playing;
    }

    public final void pause() {
        // Ordinals 0 to 3 queue the pause. Ordinals 4, 6 and 7 pause now and store state 7.
        // Ordinals 5, 8 and 9 ignore it, and anything else throws.
        switch (RegistrationStatus.ordinal(this.state)) {
            case 0:
            case 1:
            case 2:
            case 3:
                PlaybackAction action = new PlaybackAction(0);
                this.pendingActions.add(action);
                break;
            case 4:
            case 6:
            case 7:
                try {
                    super.pause();
                    this.setState(7);
                } catch (IllegalStateException e) {
                    this.reportIllegalState("pause", e);
                }
                break;
            case 5:
            case 8:
            case 9:
                break;
            default:
                throw new UnsupportedPlayerStateException(this.state);
        }

    }

    public final void prepare() throws IOException {
        // The warning is logged on every call, including calls that are then ignored or reported.
        Log.w("j4.l", "Prepare blocks the UI thread. Consider using prepareAsync.");
        // Only ordinals 1 and 5 prepare, synchronously, and store state 4. Ordinals 0, 3, 4, 6 and
        // 7 are reported, and 2, 8 and 9 are ignored.
        switch (RegistrationStatus.ordinal(this.state)) {
            case 0:
            case 3:
            case 4:
            case 6:
            case 7:
                this.reportIllegalState("prepare", null);
                break;
            case 1:
            case 5:
                try {
                    super.prepare();
                    this.setState(4);
                } catch (IllegalStateException e) {
                    this.reportIllegalState("prepare", e);
                }
                break;
            case 2:
            case 8:
            case 9:
                break;
            default:
                throw new UnsupportedPlayerStateException(this.state);
        }

    }

    public final void prepareAsync() {
        switch (RegistrationStatus.ordinal(this.state)) {
            case 0:
            case 3:
            case 4:
            case 6:
            case 7:
                this.reportIllegalState("prepareAsync", null);
                break;
            case 1:
            case 5:
                try {
                    super.prepareAsync();
                    // State 3 is stored as soon as preparation starts; PreparedListener later
                    // stores 4 and drains the queue.
                    this.setState(3);
                } catch (IllegalStateException e) {
                    this.reportIllegalState("prepareAsync", e);
                }
                break;
            case 2:
            case 8:
            case 9:
                break;
            default:
                throw new UnsupportedPlayerStateException(this.state);
        }

    }

    /**
     * There is no status check here: the platform player is released and state 10 is stored on
     * every call.
     */
    public final void release() {
        super.release();
        this.setState(10);
    }

    public final void reset() {
        // Ordinals 2 and 9 skip the reset. A successful reset stores state 1, the starting value
        // of state.
        switch (RegistrationStatus.ordinal(this.state)) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                try {
                    super.reset();
                    this.setState(1);
                } catch (IllegalStateException e) {
                    this.reportIllegalState("reset", e);
                }
                break;
            case 2:
            case 9:
                break;
            default:
                throw new UnsupportedPlayerStateException(this.state);
        }

    }

    public final void seekTo(int ms) {
        // Ordinals 0 to 2 queue the seek. Ordinals 3, 4, 6 and 7 seek at once. Ordinals 5, 8 and 9
        // drop it.
        switch (RegistrationStatus.ordinal(this.state)) {
            case 0:
            case 1:
            case 2:
                SeekAction action = new SeekAction(ms);
                this.pendingActions.add(action);
                break;
            case 3:
            case 4:
            case 6:
            case 7:
                try {
                    super.seekTo(ms);
                } catch (IllegalStateException e) {
                    this.reportIllegalState("seekTo", e);
                }
                break;
            case 5:
            case 8:
            case 9:
                break;
            default:
                throw new UnsupportedPlayerStateException(this.state);
        }

    }

    public final void setLooping(boolean looping) {
        // Looping is applied at once in most statuses and queued only at ordinal 2; ordinals 8 and
        // 9 drop it.
        switch (RegistrationStatus.ordinal(this.state)) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                try {
                    super.setLooping(looping);
                } catch (IllegalStateException e) {
                    this.reportIllegalState("setLooping", e);
                }
                break;
            case 2:
                LoopingAction loopingAction = new LoopingAction(looping);
                this.pendingActions.add(loopingAction);
                break;
            case 8:
            case 9:
                break;
            default:
                throw new UnsupportedPlayerStateException(this.state);
        }

    }

    public final void setVolume(float leftVolume, float rightVolume) {
        // Same split as setLooping: ordinal 2 queues a VolumeAction carrying both channel values,
        // and ordinals 8 and 9 drop the call.
        switch (RegistrationStatus.ordinal(this.state)) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                try {
                    super.setVolume(leftVolume, rightVolume);
                } catch (IllegalStateException e) {
                    this.reportIllegalState("setVolume", e);
                }
                break;
            case 2:
                VolumeAction volumeAction = new VolumeAction(leftVolume, rightVolume);
                this.pendingActions.add(volumeAction);
                break;
            case 8:
            case 9:
                break;
            default:
                throw new UnsupportedPlayerStateException(this.state);
        }

    }

    public final void start() {
        switch (RegistrationStatus.ordinal(this.state)) {
            // Ordinals 0, 1 and 5 first request asynchronous preparation, then queue a start for
            // PreparedListener to replay. prepareAsync reports ordinal 0 as illegal, but the start
            // is queued anyway.
            case 0:
            case 1:
            case 5:
                this.prepareAsync();
                PlaybackAction playAction = new PlaybackAction(1);
                this.pendingActions.add(playAction);
                break;
            case 2:
                // Ordinal 2 only queues the start, without requesting preparation.
                PlaybackAction playActionWhenIdle = new PlaybackAction(1);
                this.pendingActions.add(playActionWhenIdle);
                break;
            case 3:
            case 4:
            case 6:
            case 7:
                try {
                    super.start();
                    // State 5 is stored only after the platform start returns without throwing.
                    this.setState(5);
                } catch (IllegalStateException e) {
                    this.reportIllegalState("start", e);
                }
                break;
            case 8:
            case 9:
                break;
            default:
                throw new UnsupportedPlayerStateException(this.state);
        }

    }

    public final void stop() {
        // Ordinals 0 to 2 queue a PlaybackAction with command 2, which replays as stop. Ordinals 3
        // to 7 stop now and store state 6.
        switch (RegistrationStatus.ordinal(this.state)) {
            case 0:
            case 1:
            case 2:
                PlaybackAction stopAction = new PlaybackAction(2);
                this.pendingActions.add(stopAction);
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                try {
                    super.stop();
                    this.setState(6);
                } catch (IllegalStateException e) {
                    this.reportIllegalState("stop", e);
                }
                break;
            case 8:
            case 9:
                break;
            default:
                throw new UnsupportedPlayerStateException(this.state);
        }

    }
}
