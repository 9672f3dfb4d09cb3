/*
 * Compares JSONObjects by a key that a ReplyHandler extracts from each of them.
 */
package json;

import compare.Comparisons;

import reply.ReplyHandler;

import java.util.Comparator;

import org.json.JSONObject;

public final class JsonKeyComparator implements Comparator {

    public final ReplyHandler keyExtractor;

    public JsonKeyComparator(final ReplyHandler replyHandler) {
        this.keyExtractor = replyHandler;
    }

    @Override
    public final int compare(Object leftObj, Object rightObj) {
        final JSONObject left = (JSONObject) leftObj;
        final JSONObject right = (JSONObject) rightObj;
        // The right object's key is passed first, so the result is the reverse of comparing the
        // left key with the right key.
        final Comparable leftValue = (Comparable) keyExtractor.invoke(right);
        final Comparable rightValue = (Comparable) keyExtractor.invoke(left);
        return Comparisons.compareValues(leftValue, rightValue);
    }
}
