package cl.fendadex.rec.core.audio

import cl.fendadex.rec.core.model.VadLevel
import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AdaptiveVoiceDetectorTest {
    private val random = Random(7)
    private var t = 0

    private fun noise(rms: Double) = ShortArray(320) { (random.nextGaussian() * rms).toInt().toShort() }

    /** A 140 Hz voice with two harmonics, its loudness rising and falling four times a second. */
    private fun speech(peak: Double) = ShortArray(320) {
        val s = t++ / 16_000.0
        val envelope = abs(sin(2 * PI * 4 * s))
        val voice = (0..2).sumOf { h -> sin(2 * PI * 140 * (h + 1) * s) / (h + 1) }
        (peak * envelope * voice / 1.8 + random.nextGaussian() * 300).toInt().toShort()
    }

    private fun VoiceActivityDetector.count(frames: Int, make: () -> ShortArray) =
        (0 until frames).count { isSpeech(make()) }

    @Test
    fun speechBurstsStandOutOfASteadyNoiseFloorThatItAdaptsTo() {
        val vad = AdaptiveVoiceDetector(VadLevel.BALANCED)
        assertEquals(0, vad.count(150) { noise(300.0) })
        assertTrue(vad.count(100) { speech(9000.0) } >= 60)
        vad.count(10) { noise(300.0) }
        assertEquals(0, vad.count(100) { noise(300.0) })
        // A fan starts: 15 dB more of steady noise counts only until the floor has caught up.
        vad.count(150) { noise(1700.0) }
        assertEquals(0, vad.count(250) { noise(1700.0) })
        // Speech over the louder floor still stands out.
        assertTrue(vad.count(100) { speech(30_000.0) } >= 50)
    }

    @Test
    fun stricterLevelsNeedALouderBurst() {
        // 7 dB over the floor: heard at the two most sensitive levels, not at the two strictest.
        val heard = VadLevel.entries.map { level ->
            val vad = AdaptiveVoiceDetector(level)
            vad.count(50) { noise(300.0) }
            vad.count(20) { noise(670.0) } > 15
        }
        assertEquals(listOf(true, true, false, false), heard)
    }
}
