/*
 * Thrown when a player state maps to a status that a SupMediaPlayer switch does not cover.
 */
package app.audio;

import utils.CollectionUtils;

public final class UnsupportedPlayerStateException extends UnsupportedOperationException {

    public UnsupportedPlayerStateException(int state) {
        // The message carries the readable state name, not the raw code.
        super("unsupported player state: ".concat(CollectionUtils.stateName(state)));
    }
}
