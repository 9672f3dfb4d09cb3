/*
 * Keeps a nullable original event name, its non-null cleaned form and the set of distinct
 * modification reasons.
 */
package analytics.normalization

data class EventNameNormalizationResult(
    val originalName: String?,
    val cleanedName: String,
    val modifications: Set<ValueModificationReason>
)
