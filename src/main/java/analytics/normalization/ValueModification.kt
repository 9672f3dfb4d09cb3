/*
 * Records, under a key, a value's original and cleaned strings with an ordered list of reasons.
 */
package analytics.normalization

import java.util.ArrayList

data class ValueModification(
    val key: String,
    val originalValue: String,
    val cleanedValue: String,
    val reasons: ArrayList<ValueModificationReason>
)
