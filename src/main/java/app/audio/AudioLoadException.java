package app.audio;

/**
 * A sound's asset could not be opened or read.
 */
public final class AudioLoadException extends Exception {
    public AudioLoadException(String message) {
        super(message);
    }
}
