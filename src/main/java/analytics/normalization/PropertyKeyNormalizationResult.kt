/*
 * Describes the cleaning of one property key, with a removal flag and a nullable removal reason.
 */
package analytics.normalization

data class PropertyKeyNormalizationResult(
    val originalKey: String,
    val cleanedKey: String,
    val modifications: Set<ValueModificationReason>,
    val wasRemoved: Boolean,
    val removalReason: RemovalReason?
)
