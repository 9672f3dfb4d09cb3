/*
 * Immutable record of one cached asset: its URL, invalidation key, MIME type and maximum age in
 * milliseconds.
 */
package com.welmevel.sup.android.asset;

public class CacheEntry {
    public final String url;
    public final String invalidationKey;
    public final String mimeType;
    public final long maxAgeMillis;

    /**
     * Stores each argument as given, without null or range checks.
     */
    public CacheEntry(String url, String invalidationKey, String mimeType, long maxAgeMillis) {
        this.url = url;
        this.invalidationKey = invalidationKey;
        this.mimeType = mimeType;
        this.maxAgeMillis = maxAgeMillis;
    }
}
