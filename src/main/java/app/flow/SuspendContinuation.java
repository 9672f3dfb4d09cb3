/*
 * Continuation that resumes the ConnectivityMonitor's process call and returns its result.
 */
package app.flow;

public final class SuspendContinuation extends coroutines.ContinuationImpl {

    public final ConnectivityMonitor source;
    public Object result;
    public int label;

    public SuspendContinuation(ConnectivityMonitor source, coroutines.ContinuationImpl continuation) {
        super(continuation);
        this.source = source;
    }

    @Override
    public final Object invokeSuspend(Object updateResult) {
        this.result = updateResult;
        // Setting the sign bit lets process recognize a resumption and continue from the saved
        // label.
        this.label |= Integer.MIN_VALUE;
        return source.process(null, this);
    }
}
