/*
 * Continuation that resumes a FlowSource collect call after suspension.
 */
package app.flow;

public final class CollectContinuation extends coroutines.ContinuationImpl {

    public final FlowSource flow;
    public Object result;
    public int label;

    public CollectContinuation(FlowSource flow, continuations.Continuation continuation) {
        super(continuation);
        this.flow = flow;
    }

    @Override
    public final Object invokeSuspend(Object updateResult) {
        this.result = updateResult;
        // Setting the sign bit follows the Kotlin coroutine convention that tells the resumed
        // function to reuse this continuation.
        this.label |= Integer.MIN_VALUE;
        this.flow.collect(null, this);
        // The collect call's return value is not used; this method always reports a suspension.
        return intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
    }
}
