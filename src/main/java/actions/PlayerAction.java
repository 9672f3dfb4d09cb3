package actions;

import app.audio.SupMediaPlayer;

/**
 * A player call that waits in the pending queue until the player is prepared.
 */
public interface PlayerAction {
    void apply(SupMediaPlayer player);
}
