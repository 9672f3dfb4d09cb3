/*
 * Groups five integer maximums with lists of key changes, value changes and removed items,
 * describing one normalization pass over event data.
 */
package analytics.normalization

data class EventDataMetrics(
    val maxDepth: Int,
    val maxArrayKeyCount: Int,
    val maxObjectKeyCount: Int,
    val maxArrayLength: Int,
    val maxKVPairCount: Int,
    val keysModified: List<KeyModification>,
    val valuesModified: List<ValueModification>,
    val itemsRemoved: List<RemovedItem>
)
