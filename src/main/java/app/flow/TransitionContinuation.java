/*
 * Continuation that resumes the ConnectivityMonitor's process call; it also has a mutable owner
 * slot that starts empty.
 */
package app.flow;

public final class TransitionContinuation extends coroutines.ContinuationImpl {

    public final ConnectivityMonitor source;
    public ConsentPredicate owner;
    public Object result;
    public int label;

    public TransitionContinuation(ConnectivityMonitor source, coroutines.ContinuationImpl continuation) {
        super(continuation);
        this.source = source;
    }

    @Override
    public final Object invokeSuspend(Object updateResult) {
        this.result = updateResult;
        this.label |= Integer.MIN_VALUE;
        source.process(null, this);
        // The process result is ignored, and this method always reports a suspension.
        return intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
    }
}
