/*
 * Routes runnables either to a dispatcher's main handler or to a wrapped Executor, as chosen by
 * mode.
 */
package app.async;

import tasks.PriorityTask;

import java.util.concurrent.Executor;

public final class MainThreadExecutor implements Executor {

    public final Object delegate;
    public final int mode;

    public MainThreadExecutor(Object obj, int mode) {
        this.mode = mode;
        this.delegate = obj;
    }

    @Override
    public final void execute(Runnable runnable) {
        // Mode 0 requires a MainThreadDispatcher delegate. Any other mode requires an Executor and
        // wraps the runnable in a PriorityTask. A mismatched delegate fails with
        // ClassCastException, but only when execute runs.
        switch (this.mode) {
            case 0:
                ((MainThreadDispatcher) this.delegate).mainHandler.post(runnable);
                return;
            default:
                ((Executor) this.delegate).execute(new PriorityTask(runnable, 1));
                return;
        }
    }
}
