// Stand-in for the CleverTap SDK.
package pushcallbacks;

/**
 * Who hears about pushes and their clicks.
 */
public final class CallbackRegistry {
    public Object pushListener;
    public Object clickListener;
}
