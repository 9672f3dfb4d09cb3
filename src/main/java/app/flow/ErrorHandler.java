/*
 * Function callback that, on any input, launches a coroutine in the owner's session scope built
 * from the stored holder and cancellable.
 */
package app.flow;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ErrorHandler implements Function1 {

    public final CallOwner owner;
    public final ConnectionObserver callbackHolder;
    public final Cancellable cancellable;

    public ErrorHandler(CallOwner owner, ConnectionObserver callbackHolder, Cancellable cancellable) {
        this.owner = owner;
        this.callbackHolder = callbackHolder;
        this.cancellable = cancellable;
    }

    @Override
    public final Object invoke(Object throwable) {
        // The throwable argument is not used; the launched work gets only callbackHolder and
        // cancellable.
        jobs.ExecutorDispatchers.launch(this.owner.session.scope, null, null, new androidx.lifecycle.q_2(this.callbackHolder, this.cancellable, null), 3);
        return Unit.INSTANCE;
    }
}
