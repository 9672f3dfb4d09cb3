/*
 * Sealed root of the result variants, so when-expressions over them can be exhaustive.
 */
package app.scheduler

sealed class JobResult
