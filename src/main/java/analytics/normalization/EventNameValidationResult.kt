/*
 * Pairs a cleaned event name with a validation outcome typed as ItemSource.
 */
package analytics.normalization

import pool.ItemSource

data class EventNameValidationResult(
    val cleanedName: String,
    val outcome: ItemSource
)
