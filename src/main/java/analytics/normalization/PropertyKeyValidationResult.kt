/*
 * Pairs a cleaned property key with a validation outcome typed as ItemSource.
 */
package analytics.normalization

import pool.ItemSource

data class PropertyKeyValidationResult(
    val cleanedKey: String,
    val outcome: ItemSource
)
