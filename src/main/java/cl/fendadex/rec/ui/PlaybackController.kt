package cl.fendadex.rec.ui

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaPlayer
import androidx.compose.runtime.mutableStateMapOf
import cl.fendadex.rec.core.audio.OggInspector
import cl.fendadex.rec.data.RecordingRepository
import cl.fendadex.rec.data.SegmentEntity
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import io.github.jaredmdobson.concentus.OpusDecoder

/**
 * Time listened per segment id in this process, summed over every play. It is snapshot state, so
 * the recordings list recomposes as it grows; it is not stored and starts at zero on each launch.
 */
private val listened = mutableStateMapOf<String, Long>()

/** How much of this segment has been listened to, as PlaybackController noted it. */
val SegmentEntity.playedMs: Long get() = listened[id] ?: 0L

/**
 * Reproductor de segmentos grabados en un hilo propio. El AAC solo se escribe
 * en caché para que MediaPlayer lo lea por ruta y se borra al salir del segmento.
 *
 * - play(segmentos) reproduce los segmentos en orden.
 * - play(listOf(uno)) reproduce un único clip.
 * Control Reproducir/Pausa/Detener.
 */
class PlaybackController(
    private val repository: RecordingRepository,
    private val cacheDir: File,
) {
    val state = MutableStateFlow(PlayState())

    @Volatile private var thread: Thread? = null

    @Volatile private var paused = false

    /**
     * True in a worker that stop() or a newer play() has replaced, also one that stop() no longer
     * waits for, so an old worker never plays beside the new one.
     */
    private val stopped get() = thread !== Thread.currentThread()

    fun play(segments: List<SegmentEntity>) {
        // Stopping first keeps a single worker thread and resets state before a new list starts.
        stop()

        if (segments.isEmpty()) {
            return
        }

        paused = false
        val worker =
            Thread({
                segments.forEachIndexed { i, seg ->
                    if (stopped) {
                        return@Thread
                    }

                    val audio = runBlocking { repository.readAudio(seg) }
                    // A slow read may end after a stop or a newer play; its result is not shown then.
                    if (stopped) {
                        return@Thread
                    }
                    if (audio == null) {
                        // One unreadable segment ends the whole run; later segments are skipped.
                        state.update { it.copy(active = false, error = "No se pudo verificar la integridad de un segmento") }
                        return@Thread
                    }

                    state.update {
                        it.copy(active = true, paused = false, index = i, count = segments.size, positionMs = 0, durationMs = seg.durationMs, error = null)
                    }

                    if (seg.codec == "aac") {
                        playAac(audio, seg)
                    } else {
                        playOpus(audio, seg)
                    }
                }

                // When stopped, stop() has already reset the state.
                if (!stopped) {
                    state.update { PlayState() }
                }
            }, "rec-play")
        // Set before the start, so the worker's first check already sees itself as current.
        thread = worker
        worker.start()
    }

    fun togglePause() {
        paused = !paused
        state.update { it.copy(paused = paused) }
    }

    fun stop() {
        val worker = thread
        thread = null
        paused = false
        // Waits at most 500 ms; a worker still running exits at its next stopped check.
        worker?.join(500)
        state.update { PlayState() }
    }

    fun release() = stop()

    private fun playOpus(
        audio: ByteArray,
        seg: SegmentEntity,
    ) {
        val info = OggInspector.inspect(audio)
        // Guards the divisions by rate below against a zero or bogus stored rate.
        val rate = seg.sampleRate.coerceAtLeast(8000)
        val decoder = OpusDecoder(rate, 1)
        val track = buildTrack(rate)
        track.play()
        // pre-skip del encabezado (a 48 kHz) convertido a muestras de la tasa de salida
        var skip = info.preSkip48 * rate / 48000
        // Holds 1920 samples, which is 40 ms at 48 kHz.
        val frame = ShortArray(1920)
        var producedSamples = 0L
        // Earlier plays of this segment; this play's position is added to them.
        val before = listened[seg.id] ?: 0L

        try {
            for (packet in OggInspector.audioPackets(audio)) {
                if (stopped) {
                    return
                }
                while (paused && !stopped) {
                    Thread.sleep(40)
                }
                val n = decoder.decode(packet, 0, packet.size, frame, 0, frame.size, false)
                var offset = 0
                if (skip > 0) {
                    // With a skip of 104 and a first packet of 320 samples, 104 are dropped and
                    // 216 are written.
                    val drop = minOf(skip, n)
                    skip -= drop
                    offset = drop
                }
                val outN = n - offset
                if (outN > 0) {
                    // Two bytes per sample, little-endian to match 16-bit PCM on the device.
                    val bb = ByteBuffer.allocate(outN * 2).order(ByteOrder.LITTLE_ENDIAN)
                    for (j in offset until n) {
                        bb.putShort(frame[j])
                    }
                    track.write(bb.array(), 0, bb.array().size)
                    producedSamples += outN
                    // 32000 samples at 16000 Hz gives 2000 ms.
                    val pos = producedSamples * 1000 / rate
                    state.update { it.copy(positionMs = pos, paused = paused) }
                    listened[seg.id] = before + pos
                }
            }
        } finally {
            try {
                track.stop()
            } catch (_: Exception) {
            }
            track.release()
        }
    }

    private fun playAac(
        audio: ByteArray,
        seg: SegmentEntity,
    ) {
        // Named by segment id, so replaying a segment overwrites the same file.
        val tmp = File(File(cacheDir, "playback").apply { mkdirs() }, "${seg.id}.m4a")
        tmp.writeBytes(audio)
        val mp = MediaPlayer()
        val done = CountDownLatch(1)
        val before = listened[seg.id] ?: 0L

        try {
            mp.setDataSource(tmp.absolutePath)
            mp.setOnCompletionListener { done.countDown() }
            // Returning true marks the error as handled so completion is not also reported; either
            // way the wait ends.
            mp.setOnErrorListener { _, _, _ -> done.countDown(); true }
            mp.prepare()
            mp.start()

            // Polls every 200 ms to apply stop and pause and to publish position.
            while (!done.await(200, TimeUnit.MILLISECONDS)) {
                if (stopped) {
                    mp.stop()
                    return
                }
                if (paused && mp.isPlaying) {
                    mp.pause()
                }
                if (!paused && !mp.isPlaying && !stopped) {
                    mp.start()
                }
                state.update { it.copy(positionMs = mp.currentPosition.toLong(), paused = paused) }
                listened[seg.id] = before + mp.currentPosition
            }
        } catch (e: Exception) {
            state.update { it.copy(error = "No se pudo reproducir el AAC") }
        } finally {
            mp.release()
            // Runs even after an error or stop, so no decoded AAC stays in the cache.
            RecordingRepository.wipe(tmp)
        }
    }

    private fun buildTrack(rate: Int): AudioTrack {
        val minBuf =
            AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)

        return AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
            )
            .setAudioFormat(
                AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(rate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(),
            )
            .setBufferSizeInBytes(maxOf(minBuf, 4096))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
    }
}
