package com.welmevel.sup.android;

/**
 * Uncaught-exception handler installed for {@link SupMainActivity}.
 *
 * <ul>
 *   <li>If {@link SupMainActivity#handleException(Throwable)} returns {@code
 *       false}, the throwable is recorded and then passed to the previous
 *       handler, if there is one.</li>
 *   <li>If it returns {@code true} the exception is considered handled and
 *       nothing else happens.</li>
 * </ul>
 */
public final class ExceptionHandlerWrapper implements Thread.UncaughtExceptionHandler {

    public final SupMainActivity activity;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public ExceptionHandlerWrapper(SupMainActivity activity, Thread.UncaughtExceptionHandler defaultHandler) {
        this.activity = activity;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        int unused = SupMainActivity.NO_FLAGS;

        // handleException always runs first. Recording and chaining happen only when it returns
        // false.
        if (!this.activity.handleException(throwable)) {
            this.activity.recordException(throwable);
            // Without a previous handler, the throwable is only recorded and the platform's
            // default crash handling does not run.
            if (this.defaultHandler != null) {
                this.defaultHandler.uncaughtException(thread, throwable);
            }
        }
    }
}
