/*
 * JobResult variant that carries only a job id, nothing else.
 */
package app.scheduler

data class Discarded(val id: String) : JobResult()
