/*
 * Holds a looping flag that can wait in a player's queue and is applied once the player runs its
 * queued actions.
 */
package app.audio;

import actions.PlayerAction;

public final class LoopingAction implements PlayerAction {
    public final boolean looping;

    public LoopingAction(boolean looping) {
        this.looping = looping;
    }

    @Override
    public final void apply(SupMediaPlayer player) {
        // This goes through the state-checked setLooping, so the action can be queued again if the
        // player is still not ready.
        player.setLooping(this.looping);
    }
}
