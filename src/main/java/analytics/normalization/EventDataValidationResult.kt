/*
 * Pairs cleaned JSON event data with a validation outcome typed as ItemSource.
 */
package analytics.normalization

import org.json.JSONObject
import pool.ItemSource

data class EventDataValidationResult(
    val cleanedData: JSONObject,
    val outcome: ItemSource
)
