package cl.fendadex.rec.core.audio

/** Identidad con la que el ensamblador pide un nuevo sink de segmento. */
data class SegmentSpec(val id: String, val sessionId: String, val sequence: Int)
