/*
 * JobResult variant that carries a job id and its scheduling time.
 */
package app.scheduler

data class Completed(val id: String, val scheduledAt: Long) : JobResult()
