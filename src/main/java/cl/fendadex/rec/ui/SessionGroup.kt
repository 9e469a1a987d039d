package cl.fendadex.rec.ui

import cl.fendadex.rec.data.SegmentEntity
import cl.fendadex.rec.data.SessionEntity

/** Una sesión con sus segmentos en orden, como la lista de grabaciones la muestra. */
data class SessionGroup(val session: SessionEntity, val segments: List<SegmentEntity>) {
    /** Sum of the segments' durations; gaps between segments are not counted. */
    val durationMs: Long get() = segments.sumOf { it.durationMs }
    val bytes: Long get() = segments.sumOf { it.sizeBytes }
}

/**
 * Only an interrupted session gets a title of its own; any other is blank, and the card then
 * shows its start date.
 */
fun SessionEntity.autoTitle(): String = if (state == "INTERRUPTED") "Sesión interrumpida" else ""
