/*
 * Records one key's original and cleaned text with an ordered, mutable list of reasons.
 */
package analytics.normalization

import java.util.ArrayList

data class KeyModification(
    val originalKey: String,
    val cleanedKey: String,
    val reasons: ArrayList<ValueModificationReason>
)
