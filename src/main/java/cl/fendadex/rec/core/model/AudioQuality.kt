package cl.fendadex.rec.core.model

/** Calidad de codificación, proporcional al presupuesto de bits. */
enum class AudioQuality(val opusBitrate: Int, val aacBitrate: Int) {
    /**
     * AAC gets two to three times the Opus bitrate at every level.
     */
    LOW(16_000, 32_000),
    MEDIUM(24_000, 64_000),
    HIGH(32_000, 96_000),
}
