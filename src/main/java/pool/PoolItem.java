package pool;

/**
 * Entry kept by {@link ObjectPool}.
 */
public final class PoolItem {
    /**
     * Both fields are public and mutable; type starts at 0 and data starts null.
     */
    public int type;
    public String data;
}
