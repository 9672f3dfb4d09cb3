/*
 * Continuation that resumes the dispatcher's process call and returns whatever that call produces.
 */
package app.flow;

public final class DispatchContinuation extends coroutines.ContinuationImpl {

    public final RemovalReason dispatcher;
    public Object result;
    public int label;

    public DispatchContinuation(RemovalReason dispatcher, coroutines.ContinuationImpl continuation) {
        super(continuation);
        this.dispatcher = dispatcher;
    }

    @Override
    public final Object invokeSuspend(Object updateResult) {
        this.result = updateResult;
        // Setting the sign bit lets process recognize a resumption and continue from the saved
        // label.
        this.label |= Integer.MIN_VALUE;
        return dispatcher.process(null, this);
    }
}
