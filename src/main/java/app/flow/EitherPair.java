/*
 * Holds exactly one of two values: a cached result or a cancellable.
 */
package app.flow;

public final class EitherPair {

    public final cache.CachedResult first;
    public final Cancellable second;

    public EitherPair(cache.CachedResult first, Cancellable second) {
        this.first = first;
        this.second = second;
        // Exactly one of the two values must be set
        if ((second != null) == (first != null)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    /**
     * Bit 1 of mask drops first and bit 2 drops second. For example, mask 1 with both values given
     * keeps only second; mask 3 leaves both null and throws.
     */
    public EitherPair(cache.CachedResult first, CancelCallback second, int mask) {
        this((mask & 1) != 0 ? null : first, (mask & 2) != 0 ? null : second);
    }
}
