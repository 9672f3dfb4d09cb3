/*
 * Maps media player state numbers 1 to 10 to their names in order; any number outside that range,
 * such as 0 or 11, gives the text "null" instead of throwing.
 */
package utils;

/**
 * Names the media player states 1 to 10.
 */
public final class CollectionUtils {
    private static final String[] STATE_NAMES = {
            "IDLE", "INITIALIZED", "PREPARING", "PREPARED", "STARTED",
            "STOPPED", "PAUSED", "PLAYBACK_COMPLETED", "ERROR", "END"};

    private CollectionUtils() {
    }

    public static String stateName(int state) {
        return state >= 1 && state <= STATE_NAMES.length ? STATE_NAMES[state - 1] : "null";
    }
}
