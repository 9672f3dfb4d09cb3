/*
 * Exercises the sound bridge. The page registers, plays, pauses, fades and stops files through
 * app.page(), and the MediaManager keeps one SoundPlayer per file, whose MediaPlayer is inspected
 * through Robolectric's ShadowMediaPlayer. Advancing the main looper drives completion and fades,
 * and end and error events return to the page as scripts. Players are released when the activity
 * stops and are rebuilt on restart.
 */
package com.welmevel.sup.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.audio.MediaManager;
import app.audio.SoundPlayer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRule.RecordingWebView.class)
public class SoundTest {
    private static final String TICK = "sounds/tick.wav";
    private static final String MUSIC = "sounds/music.wav";

    @Rule
    public final AppRule app = new AppRule();

    @Before
    public void setUp() {
        // Every media source gets a 1000 ms duration and no preparation delay, so a sound is
        // prepared at once and completes after advance(1000).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private MediaManager sounds() {
        return app.activity.appContext.soundManager;
    }

    /**
     * Reads the shadow of whichever MediaPlayer the file's track holds now, which changes when the
     * player is rebuilt.
     */
    private ShadowMediaPlayer player(String file) {
        return Shadow.extract(sounds().getTrack(file).mediaPlayer);
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void soundPlaysToItsEndAndTheEarlyPlayIsReplayed() {
        app.launch();
        // TICK is registered and played by direct calls before the page-side register of MUSIC.
        // When that call returns, the tick is playing and the looping music is only prepared.
        app.page().soundRegister(TICK, false);
        app.page().soundPlay(TICK);
        app.fromPage(() -> app.page().soundRegister(MUSIC, true));
        assertEquals(State.STARTED, player(TICK).getState());
        assertEquals(State.PREPARED, player(MUSIC).getState());
        assertTrue(sounds().getTrack(MUSIC).mediaPlayer.isLooping());

        AppRule.scripts();
        // One full duration completes the tick, and the end event names the file with its slash
        // escaped as \/.
        advance(1000);
        assertEquals(State.PLAYBACK_COMPLETED, player(TICK).getState());
        assertTrue(AppRule.scripts().contains("nativeAppInterface.onSoundEnd({\"soundFile\":\"sounds\\/tick.wav\"});"));
    }

    @Test
    public void pauseStopVolumeAndFade() {
        app.launch();
        app.fromPage(() -> app.page().soundRegister(MUSIC, true));
        app.fromPage(() -> app.page().soundPlay(MUSIC));
        app.fromPage(() -> app.page().soundPause(MUSIC));
        assertEquals(State.PAUSED, player(MUSIC).getState());

        app.fromPage(() -> app.page().soundVolume(MUSIC, 0.5f));
        assertEquals(0.5f, player(MUSIC).getLeftVolume(), 0f);

        // The fade from 0 to 1 over one second follows the looper clock linearly: after 250 ms the
        // volume is 0.25, and at 1000 ms it is exactly 1 and the fader is cleared.
        app.fromPage(() -> app.page().soundFade(MUSIC, 0f, 1f, 1f));
        advance(250);
        assertEquals(0.25f, player(MUSIC).getLeftVolume(), 0.001f);
        advance(750);
        assertEquals(1f, player(MUSIC).getLeftVolume(), 0f);
        assertNull(sounds().getTrack(MUSIC).fader);

        app.fromPage(() -> app.page().soundStop(MUSIC));
        assertEquals(State.STOPPED, player(MUSIC).getState());
    }

    @Test
    public void errorsReachThePageWithTheirCodes() {
        app.launch();
        app.fromPage(() -> app.page().soundRegister(TICK, false));
        AppRule.scripts();
        // Errors carry a code and a form-encoded message: 1 for a second register of the same
        // file, 2 for a file that cannot be loaded, 3 for playing an unregistered file.
        app.fromPage(() -> app.page().soundRegister(TICK, false));
        assertTrue(AppRule.scripts().contains("onSoundError({\"code\":1,\"message\":\"File+already+registered%3A+sounds%2Ftick.wav\"});"));
        app.fromPage(() -> app.page().soundRegister("sounds/missing.wav", false));
        assertTrue(AppRule.scripts().contains("onSoundError({\"code\":2,\"message\":\"Audio+file+not+loaded.\"});"));
        app.fromPage(() -> app.page().soundPlay("sounds/unknown.wav"));
        assertTrue(AppRule.scripts().contains("onSoundError({\"code\":3,\"message\":\"audio+hasn%27t+been+registered%3A+sounds%2Funknown.wav\"});"));
    }

    @Test
    public void playersAreReleasedInTheBackgroundAndRebuiltAfter() {
        app.launch();
        app.fromPage(() -> app.page().soundRegister(MUSIC, true));
        app.fromPage(() -> app.page().soundPlay(MUSIC));
        SoundPlayer track = sounds().getTrack(MUSIC);
        Object before = track.mediaPlayer;

        // Stopping the activity releases the player but keeps mountPending and playing set, which
        // lets a restart rebuild and resume it.
        app.controller.pause().stop();
        assertNull(track.mediaPlayer);
        assertTrue(track.mountPending);
        assertTrue(track.playing);

        // Restart builds a new MediaPlayer and starts it again.
        app.controller.restart().resume();
        AppRule.idle();
        assertNotSame(before, track.mediaPlayer);
        assertEquals(State.STARTED, player(MUSIC).getState());

        // navigating the game elsewhere stops every sound
        shadowOf(app.webView()).getWebViewClient().shouldOverrideUrlLoading(app.webView(),
                WebRequests.request("http://www.game.localhost/index.php?page=2"));
        // The stop on navigation also clears mountPending.
        assertEquals(State.STOPPED, player(MUSIC).getState());
        assertFalse(track.mountPending);
    }
}
