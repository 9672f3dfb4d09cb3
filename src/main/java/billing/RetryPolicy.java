/*
 * Holds one operation's retry settings and a mutable attempt counter, which scheduleWithRetry
 * increments and callers zero.
 */
package billing;

import java.util.concurrent.TimeUnit;

public final class RetryPolicy {
    public final long delayMillis;
    public final int maxAttempts;
    public int attemptCount;
    
    public RetryPolicy(int delaySeconds, int maxAttempts) {
        this.attemptCount = 0;
        // For example, 5 seconds becomes 5000 ms.
        this.delayMillis = TimeUnit.MILLISECONDS.convert(delaySeconds, TimeUnit.SECONDS);
        this.maxAttempts = maxAttempts;
    }
}
