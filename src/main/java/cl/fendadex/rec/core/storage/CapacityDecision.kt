package cl.fendadex.rec.core.storage

/**
 * deleteIds lists age-expired ids first, then the oldest-first ids removed to fit the limit.
 */
data class CapacityDecision(
    /** Sesiones que hay que borrar. */
    val deleteIds: List<String>,
    /** Uso esperado tras aplicar los borrados. */
    val bytesAfterDeletes: Long,
    /**
     * true si el equipo puede grabar (el uso tras los borrados + la reserva
     * cabe en el tope).
     */
    val admitNewRecording: Boolean,
    /** Explicación legible cuando admitNewRecording = false. */
    val reason: String?,
)
