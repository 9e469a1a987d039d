package cl.fendadex.rec.audio

import cl.fendadex.rec.core.audio.VoiceActivityDetector
import cl.fendadex.rec.core.model.VadLevel
import com.konovalov.vad.webrtc.Vad
import com.konovalov.vad.webrtc.config.FrameSize
import com.konovalov.vad.webrtc.config.Mode
import com.konovalov.vad.webrtc.config.SampleRate

/** VAD de WebRTC sobre tramas de 20 ms a 16 kHz. Lanza si su biblioteca nativa no carga. */
class WebRtcVoiceDetector(level: VadLevel) : VoiceActivityDetector {
    // Both enums run from least to most aggressive, so each level takes the mode at its position.
    private val vad = Vad.builder()
        .setSampleRate(SampleRate.SAMPLE_RATE_16K)
        .setFrameSize(FrameSize.FRAME_SIZE_320)
        .setMode(Mode.entries[level.ordinal])
        .build()

    override fun isSpeech(pcmFrame: ShortArray): Boolean = vad.isSpeech(pcmFrame)

    override fun close() = vad.close()
}
