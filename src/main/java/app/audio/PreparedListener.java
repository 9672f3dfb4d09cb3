/*
 * Runs when asynchronous preparation finishes. It moves the player to state 4 and replays, in
 * order, the actions queued while the player was not ready.
 */
package app.audio;

import android.media.MediaPlayer;
import android.util.Log;

import actions.PlayerAction;


import java.util.ArrayList;

public final class PreparedListener implements MediaPlayer.OnPreparedListener {
    public final SupMediaPlayer player;

    public PreparedListener(SupMediaPlayer player) {
        this.player = player;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        SupMediaPlayer player = this.player;
        String message = "onPrepared (" + player.file + ")";
        Log.d("j4.l", message);
        // The state is set before the replay so that the queued actions see the prepared state and
        // run instead of queueing again.
        player.setState(4);

        // Run the actions that were queued while the player was not ready
        ArrayList pendingActions = player.pendingActions;
        // A copy is iterated and the original is cleared first. An action can call back into a
        // player method that adds to pendingActions, and changing the list being iterated would
        // throw ConcurrentModificationException.
        ArrayList actions = new ArrayList<>(pendingActions);
        pendingActions.clear();
        for (Object action : actions) {
            ((PlayerAction) action).apply(player);
        }
    }
}
