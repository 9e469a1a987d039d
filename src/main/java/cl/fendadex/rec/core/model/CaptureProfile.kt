package cl.fendadex.rec.core.model

/**
 * Perfil de referencia del canal de captura. La calidad de codificación y el
 * silencio son parámetros de app que el ensamblador consume.
 */
object CaptureProfile {
    const val SAMPLE_RATE = 16_000
    const val FRAME_MS = 20L
    const val FRAME_SAMPLES = SAMPLE_RATE / 1_000 * FRAME_MS.toInt() // 320
    /**
     * The default gives 2,000 / 20 = 100 silent frames, and silenceFrames clamps any value to
     * 25..750 frames.
     */
    const val SILENCE_DEFAULT_MS = 2_000
    /**
     * 50 frames of 320 samples, which is 32,000 bytes of 16-bit PCM held in memory.
     */
    const val PREROLL_MS = 1_000L
    const val MAX_FILE_BYTES = 5L * 1024 * 1024

    /** Tramas de silencio que cierran segmento, acotado [500 ms, 15 s]. */
    fun silenceFrames(silenceMs: Int): Int =
        (silenceMs.coerceIn(500, 15_000) / FRAME_MS).toInt().coerceAtLeast(1)

    /** Tramas de preroll ~1 s que se conservan en memoria. */
    fun prerollFrames(): Int = (PREROLL_MS / FRAME_MS).toInt()
}
