/*
 * JobResult variant that pairs a job id with an Exception instance.
 */
package app.scheduler

data class Error(val id: String, val exception: Exception) : JobResult()
