package cl.fendadex.rec.audio

import cl.fendadex.rec.core.audio.AdaptiveVoiceDetector
import cl.fendadex.rec.core.audio.VoiceActivityDetector
import cl.fendadex.rec.core.model.VadLevel

/**
 * Crea el detector WebRTC si se puede construir; si no, el detector adaptativo. El booleano indica
 * si se usa WebRTC.
 */
fun createVad(level: VadLevel): Pair<VoiceActivityDetector, Boolean> {
    // Throwable is caught, not just Exception, so Errors thrown while building the WebRTC detector
    // also fall back to the adaptive one.
    return try {
        WebRtcVoiceDetector(level) to true
    } catch (e: Throwable) {
        AdaptiveVoiceDetector(level) to false
    }
}
