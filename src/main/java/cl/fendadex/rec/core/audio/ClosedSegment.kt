package cl.fendadex.rec.core.audio

import cl.fendadex.rec.core.model.CloseReason

/** Segmento cerrado por el ensamblador, listo para sellarse. [samples] a 16 kHz mono. */
data class ClosedSegment(
    val id: String,
    val sessionId: String,
    val sequence: Int,
    val startedAtMs: Long,
    val endedAtMs: Long,
    val samples: Long,
    val closeReason: CloseReason,
)
