// Stand-in for the Tapjoy offerwall SDK connection internals (names as the app calls them).
package connect;

/**
 * The SDK's connection: state 0 not connected, 1 connecting, 2 connected.
 */
public final class ConnectCore {
    public static final int CONNECTED = 2;
    public static final ConnectCore instance = new ConnectCore();

    public int state;
    public final Connector connector = new Connector(this);
}
