package app.registration;

/**
 * The sound error codes the page receives in onSoundError: 1 already registered, 2 not loaded,
 * 3 not registered, 8 called in an illegal state.
 */
public final class RegistrationStatus {
    private RegistrationStatus() {
    }

    public static int getCode(int soundError) {
        return soundError;
    }
}
