// Stand-in for the Facebook SDK FacebookException.
package com.facebook;

public final class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
