/*
 * Bundles a ScheduleCallback with its original delay and scheduling time.
 */
package app.scheduler

data class CancelledJobData(
  val originalDelayInMs: Long,
  val scheduledAt: Long,
  val callback: ScheduleCallback
)
