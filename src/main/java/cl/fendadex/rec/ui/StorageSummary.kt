/*
 * Immutable holder of four storage figures with value equality.
 */
package cl.fendadex.rec.ui

data class StorageSummary(val used: Long, val limit: Long, val outstanding: Int, val deviceFree: Long)
