/*
 * Records a dropped key, why it was dropped, and its original value, which may be null.
 */
package analytics.normalization

data class RemovedItem(
    val key: String,
    val reason: RemovalReason,
    val originalValue: Any?
)
