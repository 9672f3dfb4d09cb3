// Stand-in for the CleverTap SDK.
package pushsdk;

/**
 * Keeps the push token CleverTap sends pushes to.
 */
public final class PushProviders {
    public String token;

    public synchronized void handleToken(String token) {
        this.token = token;
    }
}
