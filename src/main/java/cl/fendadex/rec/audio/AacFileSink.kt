/*
 * Encodes mono 16-bit little-endian PCM into AAC-LC inside an MP4 container, behind the AudioSink
 * interface. write buffers samples into 1024-sample chunks; each chunk is queued into the
 * MediaCodec encoder, and the encoder output is drained into the MediaMuxer. The muxer track is
 * added, and the muxer started, only when the codec reports its output format. finish pads and
 * queues the leftover samples, signals end of stream, drains to the end and releases both objects.
 * abort releases them and deletes the file.
 */
package cl.fendadex.rec.audio

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import cl.fendadex.rec.core.audio.AudioSink
import cl.fendadex.rec.data.RecordingRepository
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Sink que codifica a AAC (M4A/MP4) con MediaCodec y MediaMuxer.
 *
 * El tamaño se estima a partir del bitrate configurado y las muestras escritas; si el archivo en
 * disco ya es mayor, se usa ese tamaño.
 */
class AacFileSink(
    private val file: File,
    private val sampleRate: Int,
    private val bitrate: Int,
) : AudioSink {

    private val codec: MediaCodec
    private val muxer: MediaMuxer

    /**
     * Stays -1 until the codec reports its output format and the muxer track is added.
     */
    private var track = -1
    private var started = false
    /**
     * Counts only samples given to write, so the zero padding added in finish is never included.
     */
    private var samples = 0L
    private var presentationUs = 0L
    /**
     * Between calls to write this holds fewer than CHUNK samples; the rest wait here for the next
     * call or for finish.
     */
    private val pending = ArrayList<Short>(2048)
    private var closed = false

    init {
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2048)
        }
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        muxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()
    }

    override fun write(pcm: ShortArray) {
        samples += pcm.size
        for (s in pcm) pending.add(s)
        // Each full chunk is taken oldest-first, queued, and followed by a non-blocking drain, so
        // encoded output keeps flowing into the muxer.
        while (pending.size >= CHUNK) {
            val chunk = ShortArray(CHUNK) { pending.removeAt(0) }
            queue(chunk, eos = false)
            drain(untilEnd = false)
        }
    }

    override fun bytesWritten(): Long {
        // Bitrate-based estimate: with 64000 bps at 48000 Hz and 48000 samples written, the result
        // is 48000 * 64000 / 8 / 48000 = 8000 bytes.
        val estimated = samples * bitrate / 8 / sampleRate
        return maxOf(file.length(), estimated)
    }

    override fun estimatedAdditionalBytes() = CHUNK.toLong()

    override fun samplesWritten() = samples

    override fun finish() {
        if (closed) return
        if (pending.isNotEmpty()) {
            // Pads the remainder with zeros to a whole frame; for example, 300 pending samples are
            // followed by 724 zeros.
            val chunk = ShortArray(CHUNK) { i -> pending.getOrElse(i) { 0 } }
            pending.clear()
            queue(chunk, eos = false)
        }
        queue(ShortArray(0), eos = true)
        drain(untilEnd = true)
        release(stopMuxer = true)
        closed = true
    }

    override fun abort() {
        // The muxer is stopped only if it was started, since no track exists until the output
        // format has arrived.
        if (!closed) release(stopMuxer = started)
        closed = true
        RecordingRepository.wipe(file)
    }

    private fun queue(pcm: ShortArray, eos: Boolean) {
        // Waits up to 10 ms for each attempt to get an input buffer.
        var index = codec.dequeueInputBuffer(10_000)
        // No input buffer is free until the codec's output is taken, so the chunk waits for one.
        while (index < 0) {
            drain(untilEnd = false)
            index = codec.dequeueInputBuffer(10_000)
        }
        val buffer = codec.getInputBuffer(index) ?: return
        buffer.clear()
        if (eos) {
            codec.queueInputBuffer(index, 0, 0, presentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        } else {
            val bytes = ByteBuffer.allocate(pcm.size * Short.SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
            for (s in pcm) bytes.putShort(s)
            val data = bytes.array()
            buffer.put(data)
            codec.queueInputBuffer(index, 0, data.size, presentationUs, 0)
            // Timestamps advance by the chunk's duration using integer division: 1024 samples at
            // 44100 Hz add 23219 µs.
            presentationUs += pcm.size * 1_000_000L / sampleRate
        }
    }

    /**
     * When untilEnd is false, this returns at the first empty or unknown result, so it never
     * blocks. When it is true, each empty wait lasts up to 10 ms, so about 2 s of empty waits ends
     * the loop even if no end-of-stream buffer appears.
     */
    private fun drain(untilEnd: Boolean) {
        val info = MediaCodec.BufferInfo()
        // Sólo las esperas vacías cuentan para el límite.
        var safety = 0
        while (safety < 200) {
            val index = codec.dequeueOutputBuffer(info, if (untilEnd) 10_000L else 0L)
            when {
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> if (untilEnd) safety++ else return
                // The muxer can only start after a track is added from the codec's real output
                // format; later format changes are ignored.
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    if (!started) {
                        track = muxer.addTrack(codec.outputFormat)
                        muxer.start()
                        started = true
                    }
                }
                index >= 0 -> {
                    val buffer = codec.getOutputBuffer(index)
                    // Codec-config buffers are skipped because the muxer takes that data from the
                    // output format given to addTrack. Output from before the muxer started is
                    // released without being written.
                    if (buffer != null && info.size > 0 && started &&
                        (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                    ) {
                        buffer.position(info.offset)
                        buffer.limit(info.offset + info.size)
                        muxer.writeSampleData(track, buffer, info)
                    }
                    val eos = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    codec.releaseOutputBuffer(index, false)
                    if (eos) return
                }
                else -> if (!untilEnd) return
            }
        }
    }

    private fun release(stopMuxer: Boolean) {
        try {
            codec.stop()
        } catch (_: Exception) {
            // ya parado
        }
        try {
            codec.release()
        } catch (_: Exception) {
            // ya liberado
        }
        if (stopMuxer) {
            try {
                muxer.stop()
            } catch (_: Exception) {
                // muxer no completó nada útil
            }
        }
        try {
            muxer.release()
        } catch (_: Exception) {
            // ya liberado
        }
    }

    companion object {
        // 1024 muestras: una trama de AAC-LC.
        private const val CHUNK = 1024
    }
}
