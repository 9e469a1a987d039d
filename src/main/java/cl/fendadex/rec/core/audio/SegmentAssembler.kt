package cl.fendadex.rec.core.audio

import cl.fendadex.rec.core.model.CloseReason

import java.util.ArrayDeque

/**
 * Orquesta las políticas de cierre de segmento por encima de un [AudioSink]
 * abstracto. Es **pura** (sin Android): reloj y generación de ids se inyectan,
 * y la VAD queda fuera (el llamador decide por trama si hay habla).
 *
 * - Un segmento no supera [AssemblerConfig.maxFileBytes] (cierre por tamaño).
 * - Silencio sostenido cierra el segmento; el inicio de habla reabre con preroll.
 *
 * Estados: inactivo → sesión (`startSession`) → escuchando (sin segmento) →
 * capturando (segmento abierto) → cierre → escuchando.
 */
class SegmentAssembler(
    private val config: AssemblerConfig,
    private val clock: () -> Long,
    private val newId: () -> String,
    private val sinkFactory: (SegmentSpec) -> AudioSink,
) {

    private var sessionId: String? = null
    private var sequence = 0

    private var capturing = false
    private var openId: String? = null
    private var openSequence = 0
    private var sink: AudioSink? = null
    private var startedAt = 0L
    private var silenceRun = 0

    private val preroll = ArrayDeque<ShortArray>()

    val sessionIsOpen: Boolean get() = sessionId != null
    val isWriting: Boolean get() = capturing
    /** Muestras ya escritas en el segmento abierto. */
    fun openSamples(): Long = sink?.samplesWritten() ?: 0L

    /**
     * Abre una sesión. La numeración de segmentos continúa desde [nextSequence].
     */
    fun startSession(sessionId: String, nextSequence: Int) {
        check(this.sessionId == null) { "Ya hay una sesión de captura" }
        this.sessionId = sessionId
        // Stored one below so that the first open() pre-increments to exactly nextSequence.
        sequence = nextSequence - 1
    }

    /**
     * Procesa una trama. [speech] indica si la VAD detectó habla. Devuelve los
     * segmentos que se cerraron con esta trama (0 o 1). El preroll solo se
     * conserva y vuelca al abrir un segmento por habla.
     */
    fun onFrame(pcm: ShortArray, speech: Boolean): List<ClosedSegment> {
        // Without a session, frames are dropped and never buffered as preroll.
        val sid = sessionId ?: return emptyList()
        require(pcm.size == config.frameSamples) { "Trama de tamaño inesperado" }
        val closed = mutableListOf<ClosedSegment>()

        if (!capturing) {
            // Buffered before opening, so the frame that triggers speech is itself part of the
            // preroll flushed into the new segment.
            remember(pcm)
            if (speech) {
                open(sid, includePreroll = true)
            }
            return closed
        }

        val current = checkNotNull(sink)
        // Checked before writing, so the segment closes before the frame that would push it past
        // the limit.
        if (current.bytesWritten() + current.estimatedAdditionalBytes() > effectiveLimit()) {
            closed.add(close(CloseReason.SIZE))
            // A size cut reopens at once without preroll, and the frame that did not fit becomes
            // the first frame of the next segment.
            open(sid, includePreroll = false)
            checkNotNull(sink).write(pcm)
            silenceRun = 0
            return closed
        }

        current.write(pcm)
        if (speech) {
            silenceRun = 0
        } else {
            // Silent frames are still written, so a segment closed by silence ends with
            // silenceFramesToClose quiet frames (100 frames, or 2 s, at the defaults).
            silenceRun++
            if (silenceRun >= config.silenceFramesToClose) {
                closed.add(close(CloseReason.SILENCE))
            }
        }
        return closed
    }

    /** Cierra el segmento abierto con [reason] (pausa manual, parada, interrupción). */
    fun closeOpen(reason: CloseReason): ClosedSegment? =
        if (capturing) close(reason) else null

    /** Cierra el segmento y la sesión. */
    fun endSession(reason: CloseReason): ClosedSegment? {
        val closed = closeOpen(reason)
        // Preroll is cleared so audio from one session never opens a segment of the next.
        sessionId = null
        preroll.clear()
        return closed
    }

    // --- internals ---

    private fun open(sid: String, includePreroll: Boolean) {
        sequence += 1
        val spec = SegmentSpec(newId(), sid, sequence)
        val created = sinkFactory(spec)
        val prerollCount = if (includePreroll) preroll.size else 1
        // Backdates the start to the oldest preroll frame, counting the newest one as now. With 50
        // frames of 20 ms, startedAt = now - 980.
        startedAt = clock() - (prerollCount - 1).coerceAtLeast(0) * config.frameDurationMs
        if (includePreroll) {
            for (frame in preroll) created.write(frame)
            preroll.clear()
        }
        sink = created
        openId = spec.id
        openSequence = spec.sequence
        capturing = true
        silenceRun = 0
    }

    private fun close(reason: CloseReason): ClosedSegment {
        val current = checkNotNull(sink)
        val samples = current.samplesWritten()
        current.finish()
        val ended = clock()
        // Later frames go back to listening and preroll buffering until speech reopens.
        capturing = false
        sink = null
        silenceRun = 0
        return ClosedSegment(
            id = checkNotNull(openId),
            sessionId = checkNotNull(sessionId),
            sequence = openSequence,
            startedAtMs = startedAt,
            endedAtMs = ended,
            samples = samples,
            closeReason = reason,
        )
    }

    private fun remember(frame: ShortArray) {
        // copia defensiva: el buffer del llamador se reutiliza entre tramas
        preroll.addLast(frame.copyOf())
        // Keeps only the newest prerollFrames frames and drops older ones from the front.
        while (preroll.size > config.prerollFrames) preroll.removeFirst()
    }

    /**
     * Tope efectivo: con topes mayores de 1 MB se reserva un margen de
     * [MIN_HEADER_MARGIN_BYTES] bajo el tope duro.
     */
    private fun effectiveLimit(): Long =
        if (config.maxFileBytes > 1_000_000L) {
            // With the 5 MB default this is 5,242,880 - 49,152 = 5,193,728 bytes.
            config.maxFileBytes - MIN_HEADER_MARGIN_BYTES
        } else {
            config.maxFileBytes
        }

    private companion object {
        // margen reservado bajo el tope de bytes por segmento
        const val MIN_HEADER_MARGIN_BYTES = 48 * 1024L
    }
}
