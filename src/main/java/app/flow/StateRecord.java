/*
 * Mutable StateCallback that only stores a label and an event.
 */
package app.flow;

public final class StateRecord implements StateCallback {
    public String label;
    public StateEvent event;
}
