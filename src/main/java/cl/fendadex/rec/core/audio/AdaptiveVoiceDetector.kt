package cl.fendadex.rec.core.audio

import cl.fendadex.rec.core.model.VadLevel
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * VAD de respaldo por energía: sigue el piso de ruido y marca habla cuando una trama lo supera por
 * un margen que crece con [VadLevel]. Un ruido estable termina siendo el piso y deja de contar.
 */
class AdaptiveVoiceDetector(level: VadLevel) : VoiceActivityDetector {
    // Margin in dB above the noise floor: 4, 6, 9 and 12 dB from VERY_SENSITIVE to STRICT.
    private val marginDb = when (level) {
        VadLevel.VERY_SENSITIVE -> 4.0
        VadLevel.SENSITIVE -> 6.0
        VadLevel.BALANCED -> 9.0
        VadLevel.STRICT -> 12.0
    }
    private var floorDb = Double.NaN

    override fun isSpeech(pcmFrame: ShortArray): Boolean {
        var sum = 0.0
        for (s in pcmFrame) sum += s.toDouble() * s
        // 20·log10 of the RMS; +1 keeps digital silence at 0 dB instead of -inf.
        val levelDb = 20 * log10(sqrt(sum / pcmFrame.size) + 1.0)
        // The first frame sets the floor, so a session that starts in steady noise never counts it.
        if (floorDb.isNaN()) floorDb = levelDb
        val speech = levelDb > maxOf(floorDb, MIN_FLOOR_DB) + marginDb
        // The floor falls fast to quieter frames and rises slowly, so the pauses inside speech pull
        // it down while a louder steady noise takes a few seconds to become the new floor.
        floorDb += (levelDb - floorDb) * if (levelDb < floorDb) FALL else RISE
        return speech
    }

    private companion object {
        // 20 dB is an RMS of 10 out of 32768: quieter floors are treated as this one.
        const val MIN_FLOOR_DB = 20.0
        const val FALL = 0.3
        const val RISE = 0.005
    }
}
