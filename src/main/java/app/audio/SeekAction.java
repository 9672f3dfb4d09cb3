/*
 * Holds a seek position in milliseconds so the seek can wait in a player's queue until it is
 * replayed.
 */
package app.audio;

import actions.PlayerAction;

public final class SeekAction implements PlayerAction {
    public final int position;

    public SeekAction(int position) {
        this.position = position;
    }

    @Override
    public final void apply(SupMediaPlayer player) {
        // This goes through the state-checked seekTo, which can queue the seek again or drop it.
        player.seekTo(this.position);
    }
}
