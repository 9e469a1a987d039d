package cl.fendadex.rec.audio

import cl.fendadex.rec.core.model.SessionPhase

/**
 * Each change is a new copy. StateFlow emits it only if it is not equal to the current value.
 */
data class CaptureState(
    val phase: SessionPhase = SessionPhase.IDLE,
    val sessionId: String? = null,
    val recordedMs: Long = 0,
    /** El VAD marca presencia de voz en este instante. */
    val voiceActive: Boolean = false,
    /** Se está escribiendo a disco en este instante. */
    val writing: Boolean = false,
    val segments: Int = 0,
    val message: String? = null,
    /** VAD clásico (WebRTC) activo, o fallback adaptativo. */
    val usingWebRtc: Boolean = true,
)
