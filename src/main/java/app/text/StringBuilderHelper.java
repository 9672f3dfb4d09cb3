/*
 * Static helpers that build strings by concatenation, either appending into a caller's
 * StringBuilder or joining two strings.
 */
package app.text;

/**
 * Appends to a StringBuilder.
 */
public final class StringBuilderHelper {
    private StringBuilderHelper() {
    }

    public static String concat(StringBuilder builder, long value, String suffix) {
        // Mutates the caller's builder, e.g. value 5 and suffix "s" leave "5s" appended.
        return builder.append(value).append(suffix).toString();
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static StringBuilder appendAll(StringBuilder builder, String... parts) {
        for (String part : parts) {
            builder.append(part);
        }
        return builder;
    }
}
