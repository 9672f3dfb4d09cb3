/*
 * Bundles a main-looper Handler, an Executor that posts to it, and a single TaskExecutor over the
 * supplied service, which is exposed as a scope dispatcher.
 */
package app.async;

import android.os.Handler;
import android.os.Looper;

import executors.TaskExecutor;

import dispatch.ExecutorDispatchers;
import dispatch.ScopeDispatcher;

import java.util.concurrent.ExecutorService;

public final class MainThreadDispatcher implements AsyncDispatch {

    public final ScopeDispatcher scope;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Mode 0 makes this executor post to mainHandler, which the field initializer order creates
     * first.
     */
    public final MainThreadExecutor mainExecutor = new MainThreadExecutor(this, 0);
    public final TaskExecutor executor;

    public MainThreadDispatcher(ExecutorService executorService) {
        TaskExecutor taskExecutor = new TaskExecutor(executorService, 1);
        this.executor = taskExecutor;
        this.scope = ExecutorDispatchers.fromExecutor(taskExecutor);
    }
}
