/*
 * Static helpers joining three strings, as a String or as a StringBuilder open for further
 * appends.
 */
package app.util;

/**
 * String joins used by the bridge and the listeners.
 */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static String join(String first, String second, String third) {
        return first + second + third;
    }

    public static StringBuilder joinToBuilder(String first, String second, String third) {
        // A null first argument throws NullPointerException here, while the + joins write "null".
        return new StringBuilder(first).append(second).append(third);
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }
}
