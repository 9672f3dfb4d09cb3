/*
 * Continuation that resumes the source's process call; owner is a mutable slot left empty at
 * construction.
 */
package app.flow;

public final class ResultContinuation extends coroutines.ContinuationImpl {

    public ConsentPredicate owner;
    public final RemovalReason source;
    public Object result;
    public int label;

    public ResultContinuation(RemovalReason source, coroutines.ContinuationImpl continuation) {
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
