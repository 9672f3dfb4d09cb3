/*
 * Pairs cleaned JSON event data with the metrics describing how it was changed.
 */
package analytics.normalization

import org.json.JSONObject

data class EventDataNormalizationResult(
    val cleanedData: JSONObject,
    val metrics: EventDataMetrics
)
