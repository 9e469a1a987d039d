package cl.fendadex.rec.audio

/** Ubicación aproximada asociada a un segmento. */
data class LocationFix(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float,
    val time: Long,
)
