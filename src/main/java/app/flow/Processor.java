/*
 * Service that turns an owner and a continuation into a possibly suspended result.
 */
package app.flow;

public interface Processor extends service.Service {
    Object process(ConsentPredicate owner, coroutines.ContinuationImpl continuation);
}
