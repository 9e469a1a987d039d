package cl.fendadex.rec.core.model

/**
 * Topes de almacenamiento predefinidos, en MB.
 */
object StoragePresets {
    const val MB: Long = 1024L * 1024L

    val presetMb: List<Int> = listOf(500, 1024, 2048, 5120)

    /** Devuelve el tope efectivo: el preset si está marcado, o el valor personalizado en MB, acotado a 100..102400 MB. */
    fun bytesFor(presetMb: Int?, customMb: Int): Long {
        // A null preset falls back to customMb, and either choice is clamped; for example, 50
        // becomes 100 MB.
        val mb = (presetMb ?: customMb).coerceIn(100, 102_400)
        return mb.toLong() * MB
    }
}
