/*
 * Ties a work spec id and its generation number to an integer system id.
 */
package app.persistence

data class SystemIdInfo(val workSpecId: String, val generation: Int, val systemId: Int)
