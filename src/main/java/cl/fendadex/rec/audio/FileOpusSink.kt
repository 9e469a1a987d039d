/*
 * Implements AudioSink by passing PCM to OggOpusEncoder, which writes to a FileOutputStream opened
 * on the file at construction. Byte and sample counts come from the encoder. The encoder can force
 * data to storage through the durableSync callback. finish ends the encoder's output, then
 * flushes, syncs and closes the stream. abort only closes the stream and deletes the file.
 */
package cl.fendadex.rec.audio

import cl.fendadex.rec.core.audio.AudioSink
import cl.fendadex.rec.core.audio.OggOpusEncoder
import cl.fendadex.rec.data.RecordingRepository
import java.io.File
import java.io.FileOutputStream

/** Sink que escribe Opus en OGG a un archivo; el encoder hace fsync a través de `durableSync`. */
class FileOpusSink(
    private val file: File,
    bitrate: Int,
) : AudioSink {
    private val stream = FileOutputStream(file)
    private val encoder = OggOpusEncoder(
        out = stream,
        bitrate = bitrate,
        durableSync = { stream.fd.sync() },
    )

    override fun write(pcm: ShortArray) = encoder.write(pcm)

    override fun bytesWritten(): Long = encoder.estimatedFileBytes()

    override fun estimatedAdditionalBytes(): Long = 512

    override fun samplesWritten(): Long = encoder.samplesWritten()

    override fun finish() {
        encoder.finish()
        stream.flush()
        // Syncing the descriptor before closing pushes the finished file to storage, not just into
        // OS buffers.
        stream.fd.sync()
        stream.close()
    }

    override fun abort() {
        try {
            stream.close()
        } catch (_: Exception) {
            // ya cerrado
        }
        RecordingRepository.wipe(file)
    }
}
