package status;

/**
 * Media player states are numbered from 1 (IDLE) to 10 (END); ordinal gives their position from 0.
 */
public final class RegistrationStatus {
    private RegistrationStatus() {
    }

    public static int ordinal(int state) {
        return state - 1;
    }
}
