// Stand-in for Google Play services ApiException.
package com.google.android.gms.common.api;

public final class ApiException extends Exception {
    private final int statusCode;

    /**
     * Built from a bare code, unlike the real ApiException, which takes a Status.
     */
    public ApiException(int statusCode) {
        super(statusCode + ": " + com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes.getStatusCodeString(statusCode));
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
