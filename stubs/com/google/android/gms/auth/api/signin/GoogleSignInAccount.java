// Stand-in for Google Sign-In (play-services-auth).
package com.google.android.gms.auth.api.signin;

/**
 * Holds only the server auth code, unlike the real account, which also carries the email and an id
 * token.
 */
public final class GoogleSignInAccount {
    private final String serverAuthCode;

    public GoogleSignInAccount(String serverAuthCode) {
        this.serverAuthCode = serverAuthCode;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
