/*
 * An immutable pair of a user id and whether personalized ads are allowed.
 */
package app.ads;

public final class ConsentInfo {
    public final String userId;
    public final boolean personalized;

    public ConsentInfo(String userId, boolean personalized) {
        this.userId = userId;
        this.personalized = personalized;
    }
}
