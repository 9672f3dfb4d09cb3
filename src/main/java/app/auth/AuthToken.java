/*
 * Holds one mutable token string and gives it value semantics: two instances are equal, and hash
 * alike, exactly when their token strings are equal, null included.
 */
package app.auth;

import com.google.android.gms.common.internal.Objects;

public final class AuthToken {
    public String token;

    @Override
    public final boolean equals(Object obj) {
        // Null and other types fail the instanceof test, so equals returns false instead of
        // throwing.
        if (!(obj instanceof AuthToken)) {
            return false;
        }
        AuthToken other = (AuthToken) obj;
        return Objects.equal(this.token, other.token);
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(this.token);
    }

    @Override
    public final String toString() {
        return Objects.toStringHelper(this).add("token", token).toString();
    }
}
