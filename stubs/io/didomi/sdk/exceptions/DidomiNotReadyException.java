// Stand-in for the Didomi consent SDK.
package io.didomi.sdk.exceptions;

public final class DidomiNotReadyException extends Exception {
    public DidomiNotReadyException() {
        super("Didomi SDK is not ready");
    }
}
