package cl.fendadex.rec.core.audio

/** Parámetros del ensamblador de segmentos. */
data class AssemblerConfig(
    val sampleRate: Int,
    val frameSamples: Int,
    val prerollFrames: Int,
    val silenceFramesToClose: Int,
    val maxFileBytes: Long,
    val trailingSilenceSamples: Long,
) {
    /** 320 muestras a 16 kHz son 20 ms. */
    val frameDurationMs: Long get() = frameSamples * 1000L / sampleRate
}
