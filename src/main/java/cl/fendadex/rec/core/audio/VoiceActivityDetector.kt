package cl.fendadex.rec.core.audio

/**
 * Abstracción de voice-activity-detection: decide por trama si hay habla.
 */
interface VoiceActivityDetector : AutoCloseable {
    fun isSpeech(pcmFrame: ShortArray): Boolean
    /**
     * Empty default, so detectors holding no resources need not override it.
     */
    override fun close() {}
}
