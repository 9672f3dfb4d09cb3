/*
 * Holds the settings for a stats request: a token, a category, an optional time range and
 * frequency, an interval mode, filters and the last fetch time. toString prints all eight fields
 * in order.
 */
package ads.payload

data class StatsConfig(
    val token: String,
    val category: StatsCategory,
    val startTime: Long?,
    val endTime: Long?,
    val frequencySeconds: Int?,
    val intervalMode: IntervalMode,
    val filters: List<*>,
    val lastFetchTimestamp: Long?
) {
    override fun toString(): String {
        return "StatsConfig(token=$token, category=$category, startTime=$startTime, endTime=$endTime, frequencySeconds=$frequencySeconds, intervalMode=$intervalMode, filters=$filters, lastFetchTimestamp=$lastFetchTimestamp)"
    }
}
