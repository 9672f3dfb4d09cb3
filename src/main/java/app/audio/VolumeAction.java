/*
 * Holds left and right volumes so a volume change can wait in a player's queue until it is
 * replayed.
 */
package app.audio;

import actions.PlayerAction;

public final class VolumeAction implements PlayerAction {
    public final float leftVolume;
    public final float rightVolume;

    public VolumeAction(float leftVolume, float rightVolume) {
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
    }

    @Override
    public final void apply(SupMediaPlayer mediaPlayer) {
        // This goes through the state-checked setVolume, so the change can be queued again or
        // dropped, depending on the player's status.
        mediaPlayer.setVolume(this.leftVolume, this.rightVolume);
    }
}
