/*
 * Pairs a string key with a nullable long value; data class equality compares both fields.
 */
package app.persistence

data class Preference(val key: String, val value: Long?)
