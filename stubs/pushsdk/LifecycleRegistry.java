// Stand-in for the CleverTap SDK ActivityLifecycleCallback.
package pushsdk;

public final class LifecycleRegistry {
    public static boolean registered;
    public static LifecycleCallbacks callbacks = new LifecycleCallbacks();

    private LifecycleRegistry() {
    }
}
