/*
 * Continuation that resumes the ConsentPredicate's evaluate call and returns its result.
 */
package app.flow;

public final class OwnerContinuation extends coroutines.ContinuationImpl {

    public final ConsentPredicate owner;
    public Object result;
    public int label;

    public OwnerContinuation(ConsentPredicate owner, continuations.Continuation continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object updateResult) {
        this.result = updateResult;
        // Setting the sign bit lets evaluate tell this resumption apart from a first call.
        this.label |= Integer.MIN_VALUE;
        return owner.evaluate(null, this);
    }
}
