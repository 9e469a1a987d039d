/*
 * Holds one segment's metadata: its place in the session's order, start and end times, encoding
 * settings and an optional location fix.
 */
package cl.fendadex.rec.core.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be left out of the input when decoding.
 */
@Serializable
data class SegmentMeta(
    val id: String,
    val sessionId: String,
    val sequence: Int,
    val startedAt: Long,
    val endedAt: Long? = null,
    val sampleRate: Int,
    val bitrate: Int,
    val codec: String,
    val reason: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracyMeters: Float? = null,
    val locationAt: Long? = null,
    val durationMs: Long? = null,
)
