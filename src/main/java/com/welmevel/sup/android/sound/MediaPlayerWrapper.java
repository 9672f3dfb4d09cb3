/*
 * Wraps MediaPlayer with its own copy of the player's state machine, so each call is checked
 * against the current state before it reaches the framework. A call valid in that state is passed
 * through, a pointless one is ignored, one made too early is queued as a SoundAction, and an
 * invalid one is reported to illegalStateWaiter instead of throwing. The state field changes after
 * each successful super call and in the listener callbacks registered in the constructor, and
 * onPrepared replays the queue through applyActions. A typical run is setAudioFileSource (IDLE to
 * INITIALIZED), then start, which calls prepareAsync and queues a start that onPrepared later
 * runs. Completion and errors are passed on to the waiter objects.
 */
package com.welmevel.sup.android.sound;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import com.welmevel.sup.android.SupLogger;
import com.welmevel.sup.android.sound.actions.SoundAction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaPlayerWrapper extends MediaPlayer {
    private static final String DEBUG_TAG = MediaPlayerWrapper.class.getName();
    /**
     * Holds actions deferred until preparation finishes. They are replayed in call order by
     * applyActions and dropped by a successful reset.
     */
    private final List<SoundAction> actionQueue = new ArrayList<>();
    /**
     * Starts as IDLE, like a newly built MediaPlayer, and changes only through setState.
     */
    private State state = State.IDLE;
    private final String file;
    private final SupLogger logger;
    private final SoundErrorWaiter errorWaiter;
    private final SoundCompletionWaiter completionWaiter;
    private final SoundIllegalStateWaiter illegalStateWaiter;

    public MediaPlayerWrapper(
            String file, SoundCompletionWaiter completionWaiter, SoundErrorWaiter errorWaiter, SoundIllegalStateWaiter illegalStateWaiter,
            SupLogger logger) {
        super();
        this.file = file;
        this.completionWaiter = completionWaiter;
        this.errorWaiter = errorWaiter;
        this.illegalStateWaiter = illegalStateWaiter;
        this.logger = logger;

        // These private handlers keep the state field in step with the framework. A caller that
        // later sets its own listener of the same kind replaces the handler, and state then stops
        // updating for that event.
        setOnBufferingUpdateListener(this::onBufferingUpdate);
        setOnCompletionListener(this::onCompletion);
        setOnErrorListener(this::onError);
        setOnInfoListener(this::onInfo);
        setOnPreparedListener(this::onPrepared);
    }

    private void setState(State state) {
        logger.d(DEBUG_TAG, "Media Player State: " + state + " (" + file + ")");
        this.state = state;
    }

    public void setAudioFileSource(AssetManager assetManager) throws AudioFileNotLoadedException {
        // Outside IDLE this does not load the file. It resets to IDLE and returns, so the caller
        // must call again to load it: after PLAYBACK_COMPLETED, the first call resets and the
        // second opens the asset and moves to INITIALIZED. In PREPARING or END the call is
        // ignored.
        switch (state) {
            case PREPARING:
            case END:
                return;
            case INITIALIZED:
            case PREPARED:
            case STARTED:
            case STOPPED:
            case PAUSED:
            case PLAYBACK_COMPLETED:
            case ERROR:
                reset();
                return;
            case IDLE:
                // set source and change state to initialized
                try (AssetFileDescriptor afd = assetManager.openFd(file)) {
                    setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    setState(State.INITIALIZED);
                } catch (IllegalStateException e) {
                    // An illegal state is reported rather than thrown, and state stays IDLE.
                    onIllegalStateExecution("setDataSource", e);
                } catch (IOException | IllegalArgumentException e) {
                    // A missing or unreadable asset ends up here; state stays IDLE and the caller
                    // gets AudioFileNotLoadedException.
                    throw new AudioFileNotLoadedException();
                }
                return;
        }
        // Reached only if a State constant has no case in the switch above; the same holds for the
        // identical throws below.
        throw new UnsupportedMediaPlayerStateException(state);
    }

    @Override
    public void prepare() throws IOException {
        // The warning is logged on every call, even when the switch then ignores the call.
        logger.w(DEBUG_TAG, "Prepare blocks the UI thread. Consider using prepareAsync.");
        switch (state) {
            case IDLE:
            case PREPARED:
            case STARTED:
            case PAUSED:
            case PLAYBACK_COMPLETED:
                // Passes a null cause because the framework was never called and so threw nothing.
                onIllegalStateExecution("prepare", null);
                return;
            case PREPARING:
            case ERROR:
            case END:
                return;
            case INITIALIZED:
            case STOPPED:
                // transform state to prepared
                try {
                    // Runs synchronously, and state becomes PREPARED only if it returns normally.
                    // An IOException propagates to the caller with state unchanged.
                    super.prepare();
                    setState(State.PREPARED);
                } catch (IllegalStateException e) {
                    onIllegalStateExecution("prepare", e);
                }
                return;
        }
        throw new UnsupportedMediaPlayerStateException(state);
    }

    @Override
    public void prepareAsync() {
        switch (state) {
            case IDLE:
            case PREPARED:
            case STARTED:
            case PAUSED:
            case PLAYBACK_COMPLETED:
                onIllegalStateExecution("prepareAsync", null);
                return;
            case PREPARING:
            case ERROR:
            case END:
                return;
            case INITIALIZED:
            case STOPPED:
                // transform state to preparing
                try {
                    super.prepareAsync();
                    // State becomes PREPARING now; PREPARED is set later by the onPrepared
                    // callback.
                    setState(State.PREPARING);
                } catch (IllegalStateException e) {
                    onIllegalStateExecution("prepareAsync", e);
                }
                return;
        }
        throw new UnsupportedMediaPlayerStateException(state);
    }

    @Override
    public void setLooping(boolean looping) {
        switch (state) {
            case IDLE:
            case INITIALIZED:
            case PREPARED:
            case STARTED:
            case STOPPED:
            case PAUSED:
            case PLAYBACK_COMPLETED:
                try {
                    super.setLooping(looping);
                } catch (IllegalStateException e) {
                    onIllegalStateExecution("setLooping", e);
                }
                return;
            case ERROR:
            case END:
                return;
            case PREPARING:
                // applied once prepared
                actionQueue.add(mediaPlayer -> mediaPlayer.setLooping(looping));
                return;
        }
        throw new UnsupportedMediaPlayerStateException(state);
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        switch (state) {
            case IDLE:
            case INITIALIZED:
            case PREPARED:
            case STARTED:
            case STOPPED:
            case PAUSED:
            case PLAYBACK_COMPLETED:
                try {
                    super.setVolume(leftVolume, rightVolume);
                } catch (IllegalStateException e) {
                    onIllegalStateExecution("setVolume", e);
                }
                return;
            case ERROR:
            case END:
                return;
            case PREPARING:
                // applied once prepared
                actionQueue
                    .add(mediaPlayer -> mediaPlayer.setVolume(leftVolume, rightVolume));
                return;
        }
        throw new UnsupportedMediaPlayerStateException(state);
    }

    @Override
    public boolean isPlaying() {
        // Catches any RuntimeException, for example one thrown after release, and returns false
        // instead.
        try {
            return super.isPlaying();
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public void seekTo(int msec) {
        switch (state) {
            case PREPARED:
            case STARTED:
            case PAUSED:
            case PLAYBACK_COMPLETED:
                try {
                    super.seekTo(msec);
                } catch (IllegalStateException e) {
                    onIllegalStateExecution("seekTo", e);
                }
                return;
            case IDLE:
            case INITIALIZED:
            case PREPARING:
                // A seek requested before preparation waits in the queue until onPrepared, or
                // another applyActions call, replays it. A reset drops it.
                actionQueue.add(mediaPlayer -> mediaPlayer.seekTo(msec));
                return;
            // After stop the seek is dropped; a later start prepares again from the beginning.
            case STOPPED:
            case ERROR:
            case END:
                return;
        }
        throw new UnsupportedMediaPlayerStateException(state);
    }

    private void onIllegalStateExecution(String methodName, Throwable e) {
        String msg = methodName + " get called in an illegal state (state: " + state + ", file: " + file + ")";
        illegalStateWaiter.onSoundIllegalStateExecution(msg, e);
    }

    @Override
    public void start() {
        switch (state) {
            case ERROR:
            case END:
                return;
            case PREPARED:
            case STARTED:
            case PAUSED:
            case PLAYBACK_COMPLETED:
                try {
                    super.start();
                    setState(State.STARTED);
                } catch (IllegalStateException e) {
                    onIllegalStateExecution("start", e);
                }
                return;
            case PREPARING:
                // Preparation is already under way, so start is only queued and runs when
                // onPrepared calls applyActions.
                actionQueue.add(MediaPlayer::start);
                return;
            case IDLE:
            case INITIALIZED:
            case STOPPED:
                // not prepared yet: prepare first and start afterwards
                prepareAsync();
                actionQueue.add(MediaPlayer::start);
                return;
        }
        throw new UnsupportedMediaPlayerStateException(state);
    }

    @Override
    public void pause() {
        switch (state) {
            case STOPPED:
            case ERROR:
            case END:
                return;
            case IDLE:
            case INITIALIZED:
            case PREPARING:
            case PREPARED:
                // In these states pause is queued. Only applyActions drains the queue, and in
                // PREPARED that happens only through an outside call. Queued actions run in the
                // order they were made, so a queued start followed by pause ends paused.
                actionQueue.add(MediaPlayer::pause);
                return;
            case STARTED:
            case PAUSED:
            case PLAYBACK_COMPLETED:
                try {
                    super.pause();
                    setState(State.PAUSED);
                } catch (IllegalStateException e) {
                    onIllegalStateExecution("pause", e);
                }
                return;
        }
        throw new UnsupportedMediaPlayerStateException(state);
    }

    @Override
    public void stop() {
        switch (state) {
            case ERROR:
            case END:
                return;
            case IDLE:
            case INITIALIZED:
            case PREPARING:
                actionQueue.add(MediaPlayer::stop);
                return;
            case PREPARED:
            case STARTED:
            // STOPPED is included, so a repeated stop still goes to the framework.
            case STOPPED:
            case PAUSED:
            case PLAYBACK_COMPLETED:
                try {
                    super.stop();
                    setState(State.STOPPED);
                } catch (IllegalStateException e) {
                    onIllegalStateExecution("stop", e);
                }
                return;
        }
        throw new UnsupportedMediaPlayerStateException(state);
    }

    @Override
    public void release() {
        // No state check: release always moves to END, after which most methods here return
        // without doing anything.
        super.release();
        setState(State.END);
    }

    @Override
    public void reset() {
        switch (state) {
            case IDLE:
            case INITIALIZED:
            case PREPARED:
            case STARTED:
            case STOPPED:
            case PAUSED:
            case PLAYBACK_COMPLETED:
            case ERROR:
                try {
                    super.reset();
                    // The queue is cleared only after a successful reset, so actions queued for
                    // the old source never run against a new one.
                    actionQueue.clear();
                    setState(State.IDLE);
                } catch (IllegalStateException e) {
                    onIllegalStateExecution("reset", e);
                }
                return;
            // A reset during asynchronous preparation is ignored, and any queued actions stay.
            case PREPARING:
            case END:
                return;
        }
        throw new UnsupportedMediaPlayerStateException(state);
    }

    public void applyActions() {
        // Copies the list and clears it before running anything. An action that queues again, such
        // as start from STOPPED, then adds to the fresh list instead of the one being iterated,
        // which avoids ConcurrentModificationException and endless replay.
        List<SoundAction> copyList = new ArrayList<>(actionQueue);
        actionQueue.clear();
        for (SoundAction action : copyList) {
            action.run(this);
        }
    }

    /**
     * Turns an info code into a readable name for the log only; any code not listed falls through
     * to the default text.
     */
    private String getMediaInfoMessage(int what) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                return "MEDIA_INFO_BUFFERING_START";
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                return "MEDIA_INFO_BUFFERING_END";
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                return "MEDIA_INFO_BAD_INTERLEAVING";
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                return "MEDIA_INFO_METADATA_UPDATE";
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                return "MEDIA_INFO_VIDEO_RENDERING_START";
            case MediaPlayer.MEDIA_INFO_UNKNOWN:
                return "MEDIA_INFO_UNKNOWN";
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                return "MEDIA_INFO_NOT_SEEKABLE";
            case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                return "MEDIA_INFO_UNSUPPORTED_SUBTITLE";
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                return "MEDIA_INFO_VIDEO_TRACK_LAGGING";
            case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                return "MEDIA_INFO_SUBTITLE_TIMED_OUT";
            case 703:
                return "MEDIA_INFO_NETWORK_BANDWIDTH";
            default:
                return "undefined media info (what: " + what + ")";
        }
    }

    private void onPrepared(MediaPlayer mediaPlayer) {
        logger.d(DEBUG_TAG, "onPrepared (" + file + ")");
        setState(State.PREPARED);
        applyActions();
    }

    private boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        String msg = getMediaInfoMessage(what);
        msg += "(extra: " + extra + ")";
        logger.d(DEBUG_TAG, msg);
        // Returning false tells the framework the info event was not handled.
        return false;
    }

    /**
     * Returning true tells the framework the error was handled, so it does not go on to call the
     * completion listener. Returning false, when no errorWaiter is set, lets the framework call
     * onCompletion, which overwrites ERROR with PLAYBACK_COMPLETED.
     */
    private boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        setState(State.ERROR);
        if (this.errorWaiter != null) {
            errorWaiter.onError(mediaPlayer, what, extra);
            return true;
        }
        return false;
    }

    private void onCompletion(MediaPlayer mediaPlayer) {
        // From PLAYBACK_COMPLETED, start is passed straight to the framework.
        setState(State.PLAYBACK_COMPLETED);
        if (this.completionWaiter != null) {
            this.completionWaiter.onCompletion(mediaPlayer);
        }
    }

    private void onBufferingUpdate(MediaPlayer mediaPlayer, int percentage) {
        logger.d(DEBUG_TAG, "onBufferingUpdate | percentage: " + percentage + " (" + file + ")");
    }

    /**
     * Names follow the framework's MediaPlayer state diagram; ERROR and END make most wrapper
     * methods return early.
     */
    private enum State {
        IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, STOPPED, PAUSED, PLAYBACK_COMPLETED, ERROR, END
    }

    /**
     * Thrown only from the fall-through after a switch that has no case for the current state.
     */
    private static class UnsupportedMediaPlayerStateException extends UnsupportedOperationException {
        public UnsupportedMediaPlayerStateException(State state) {
            super("unsupported player state: " + state);
        }
    }
}
