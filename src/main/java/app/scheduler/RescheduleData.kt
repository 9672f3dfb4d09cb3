package app.scheduler

/**
 * Carries the time still remaining for the job with this id.
 */
data class RescheduleData(
  val id: String,
  val remainingTimeInMs: Long,
  val callback: ScheduleCallback
)
