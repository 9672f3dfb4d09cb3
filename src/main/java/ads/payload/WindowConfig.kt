/*
 * Holds an optional time window: start, end and a period in seconds.
 */
package ads.payload

data class WindowConfig(
    val startTime: Long?,
    val endTime: Long?,
    val periodSeconds: Int?
) {
    override fun toString(): String {
        return "WindowConfig(startTime=$startTime, endTime=$endTime, periodSeconds=$periodSeconds)"
    }
}
