/*
 * Compares two JSONObjects with the primary comparator first and, only on a tie, by the keys that
 * the secondary handler extracts from each, which adds a tie-breaker to a sort.
 */
package json;

import compare.Comparisons;

import reply.ReplyHandler;

import java.util.Comparator;

import org.json.JSONObject;

public final class JsonChainComparator implements Comparator {
    public final JsonKeyComparator primary;
    public final ReplyHandler secondary;

    public JsonChainComparator(final JsonKeyComparator primary, final ReplyHandler secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final int compare(Object leftObj, Object rightObj) {

        final int compared = primary.compare(leftObj, rightObj);
        if (compared != 0) {
            return compared;
        }

        // Both arguments must be JSONObjects; any other type fails with a ClassCastException.
        final JSONObject left = (JSONObject) leftObj;
        final JSONObject right = (JSONObject) rightObj;
        final Comparable leftValue = (Comparable) secondary.invoke(left);
        final Comparable rightValue = (Comparable) secondary.invoke(right);
        return Comparisons.compareValues(leftValue, rightValue);
    }
}
