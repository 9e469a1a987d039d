package cl.fendadex.rec.core.sync

import kotlinx.serialization.Serializable

/**
 * Metadata de un segmento grabado.
 *
 * Campos de ubicación son nullable y valen null por defecto.
 */
@Serializable
data class SegmentAnnounce(
    val id: String,
    val sessionId: String,
    val sequence: Int,
    val startedAt: Long,
    val endedAt: Long,
    val durationMs: Long,
    val sha256: String,
    val codec: String,
    val sampleRate: Int,
    val bitrate: Int,
    val sizeBytes: Long,
    val deviceId: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracyMeters: Float? = null,
    val locationAt: Long? = null,
)
