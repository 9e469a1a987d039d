/*
 * Pairs a SHA-256 string with a byte size for kotlinx serialization.
 */
package cl.fendadex.rec.core.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class CompleteBody(val sha256: String, val sizeBytes: Long)
