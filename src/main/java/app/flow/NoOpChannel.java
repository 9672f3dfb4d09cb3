/*
 * Service whose close does nothing.
 */
package app.flow;

public final class NoOpChannel implements service.Service {
    @Override
    public final void close() {
    }
}
