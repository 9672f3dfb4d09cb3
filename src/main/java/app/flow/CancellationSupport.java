/*
 * Holds a single CancellationException that is shared wherever a cancel cause is needed.
 */
package app.flow;

import java.util.concurrent.CancellationException;

public abstract class CancellationSupport {
    /**
     * Created once, so its stack trace points to where this class was initialized, not to the
     * cancel call.
     */
    public static final CancellationException canceledException = new CancellationException("canceled");
}
