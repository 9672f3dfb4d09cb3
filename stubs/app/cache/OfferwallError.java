// Stand-in for the Tapjoy offerwall SDK TJError (name as the app calls it).
package app.cache;

/**
 * Why a placement request failed.
 */
public final class OfferwallError {
    public final int code;
    public final String message;

    public OfferwallError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
