/*
 * Wraps a pause, start or stop command so it can wait in a player's queue and be replayed later.
 */
package app.audio;

import actions.PlayerAction;

public final class PlaybackAction implements PlayerAction {
    /**
     * 0 pauses and 1 starts; every other value stops, and stop() itself queues 2.
     */
    public final int command;

    public PlaybackAction(int command) {
        this.command = command;
    }

    @Override
    public final void apply(SupMediaPlayer player) {
        // Each branch goes through the state-checked player method, so a replay in an unsuitable
        // state may queue the command again or drop it.
        switch (this.command) {
            case 0:
                player.pause();
                break;
            case 1:
                player.start();
                break;
            default:
                player.stop();
        }
    }
}
