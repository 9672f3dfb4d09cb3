/*
 * Adds an explicit cancel operation to a service.
 */
package app.flow;

public interface Cancellable extends service.Service {
    void cancel();
}
