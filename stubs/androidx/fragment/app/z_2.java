// Stand-in for an androidx RuntimeException.
package androidx.fragment.app;

/**
 * An error reported to the crash reporter with its message.
 */
public final class z_2 extends RuntimeException {
    public z_2(String message) {
        super(message);
    }

    public z_2(String message, int code) {
        super(message + " (" + code + ")");
    }
}
