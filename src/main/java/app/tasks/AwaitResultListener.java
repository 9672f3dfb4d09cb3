/*
 * Completes a TaskCompletionSource once an earlier step reports back: an exception fails the task,
 * and otherwise the stored ResultWrapper is set as its result. When waitForLatch is set, the
 * result is held back until a separate thread counts down a latch, for at most two seconds. The
 * fields are typed as Object, and the second constructor fills them with a ProductConfigManager, a
 * ConnectorBackend and a HelpshiftSession instead. DelayedNotificationTask reads those values back
 * out of the same fields.
 */
package app.tasks;

import ads.payload.ProductConfigManager;

import com.google.android.gms.tasks.TaskCompletionSource;

import io.didomi.sdk.vn;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import results.ExecutorHolder;
import results.ResultWrapper;

import messages.ConnectorBackend;

import session.HelpshiftSession;

import consent.ConsentObserver;

import listeners.ConsentPredicate;

public final class AwaitResultListener implements ConsentPredicate {
    public final Object target;
    public final boolean waitForLatch;
    public final Object completionSource;
    public final Object result;

    public AwaitResultListener(ConsentObserver target, TaskCompletionSource completionSource, boolean waitForLatch, ResultWrapper result) {
        this.target = target;
        this.completionSource = completionSource;
        this.waitForLatch = waitForLatch;
        this.result = result;
    }

    public AwaitResultListener(ProductConfigManager target, boolean waitForLatch, ConnectorBackend completionSource, HelpshiftSession result) {
        this.target = target;
        this.waitForLatch = waitForLatch;
        this.completionSource = completionSource;
        this.result = result;
    }

    @Override
    public void onComplete(Exception exception) {
        ConsentObserver observer = (ConsentObserver) this.target;
        TaskCompletionSource completionSource = (TaskCompletionSource) this.completionSource;
        ResultWrapper result = (ResultWrapper) this.result;

        // trySetException and trySetResult leave an already completed source unchanged instead of
        // throwing.
        if (exception != null) {
            completionSource.trySetException(exception);
            return;
        }

        if (this.waitForLatch) {
            CountDownLatch latch = new CountDownLatch(1);
            // The new thread gets the observer and the latch, and the wait below ends when it
            // counts the latch down or when the timeout passes.
            new Thread(new vn(22, observer, latch)).start();
            TimeUnit timeUnit = TimeUnit.SECONDS;
            ExecutorService executor = ExecutorHolder.executor;
            boolean interrupted = false;
            // Wait up to two seconds, ignoring interrupts until the wait is over
            try {
                long timeout = timeUnit.toNanos(2);
                long deadline = System.nanoTime() + timeout;

                while (true) {
                    try {
                        latch.await(timeout, TimeUnit.NANOSECONDS);
                        break;
                    } catch (InterruptedException e) {
                        interrupted = true;
                        // The remaining time is recomputed from the fixed deadline, so repeated
                        // interrupts never stretch the total past two seconds, and a negative
                        // remainder makes await return at once.
                        timeout = deadline - System.nanoTime();
                    }
                }
            } finally {
                // Interrupts swallowed during the wait are restored here so callers still see the
                // thread's interrupt status.
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        // Also reached when the latch timed out, so a slow thread delays the result but never
        // blocks it.
        completionSource.trySetResult(result);
    }
}
