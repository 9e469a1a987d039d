package cl.fendadex.rec.core.audio

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import kotlin.random.Random

/**
 * Codifica PCM mono de 16 kHz a un flujo Ogg Opus (RFC 7845): página OpusHead, página OpusTags y
 * páginas de audio con tramas de 20 ms. Tras escribir cada página llama a [durableSync], así lo
 * escrito sobrevive a un corte; [finish] cierra el flujo con la página EOS.
 */
class OggOpusEncoder(
    private val out: OutputStream,
    bitrate: Int,
    private val durableSync: () -> Unit,
) {
    private val encoder = OpusEncoder(RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply {
        this.bitrate = bitrate
    }
    // The encoder's lookahead at 16 kHz (104 samples) is 312 samples at 48 kHz.
    private val preSkip = encoder.lookahead * (48_000 / RATE)
    private val serial = Random.nextInt()
    private var pageSequence = 0
    private var fileBytes = 0L
    private var samples = 0L
    private var packets = 0L

    private val frame = ShortArray(FRAME)
    private var framed = 0
    private val encoded = ByteArray(MAX_PACKET)
    private val pagePackets = ArrayList<ByteArray>()

    init {
        val head = ByteArrayOutputStream().apply {
            write("OpusHead".toByteArray())
            write(1) // version
            write(1) // channels
            writeLe(preSkip.toLong(), 2)
            writeLe(RATE.toLong(), 4) // input sample rate
            writeLe(0, 2) // output gain
            write(0) // channel mapping family
        }
        writePage(listOf(head.toByteArray()), granule = 0, flags = BOS)
        val vendor = "Concentus".toByteArray()
        val tags = ByteArrayOutputStream().apply {
            write("OpusTags".toByteArray())
            writeLe(vendor.size.toLong(), 4)
            write(vendor)
            writeLe(0, 4) // no user comments
        }
        writePage(listOf(tags.toByteArray()), granule = 0, flags = 0)
    }

    fun write(pcm: ShortArray) {
        samples += pcm.size
        for (s in pcm) {
            frame[framed++] = s
            if (framed == FRAME) encodeFrame()
        }
    }

    /** Bytes ya escritos más los de la página en curso con su cabecera. */
    fun estimatedFileBytes(): Long =
        fileBytes + pagePackets.sumOf { it.size + 1 } + if (pagePackets.isEmpty()) 0 else 27

    fun samplesWritten(): Long = samples

    /**
     * Pads with silent frames until the encoder's lookahead has let out every sample written (one
     * frame when the input ends on a frame); the EOS page's granule then trims the padding, so
     * players end on the last sample written.
     */
    fun finish() {
        while (packets * FRAME < samples + preSkip / (48_000 / RATE)) {
            frame.fill(0, framed)
            framed = FRAME
            encodeFrame()
        }
        writePage(pagePackets, granule = preSkip + samples * (48_000 / RATE), flags = EOS)
        pagePackets.clear()
    }

    private fun encodeFrame() {
        val size = encoder.encode(frame, 0, FRAME, encoded, 0, encoded.size)
        framed = 0
        packets++
        pagePackets.add(encoded.copyOf(size))
        // A page holds up to 50 packets (1 s) and 255 lacing values; packets under 255 bytes
        // take one value each, the largest (1275 bytes) six.
        if (pagePackets.size >= PACKETS_PER_PAGE || pagePackets.sumOf { it.size / 255 + 1 } >= 250) {
            writePage(pagePackets, granule = packets * FRAME * (48_000 / RATE), flags = 0)
            pagePackets.clear()
        }
    }

    private fun writePage(packets: List<ByteArray>, granule: Long, flags: Int) {
        val lacing = ByteArrayOutputStream()
        for (p in packets) {
            // Lacing: runs of 255 then the remainder (0 when the size is a multiple of 255).
            repeat(p.size / 255) { lacing.write(255) }
            lacing.write(p.size % 255)
        }
        val page = ByteArrayOutputStream().apply {
            write("OggS".toByteArray())
            write(0) // version
            write(flags)
            writeLe(granule, 8)
            writeLe(serial.toLong(), 4)
            writeLe((pageSequence++).toLong(), 4)
            writeLe(0, 4) // CRC, filled in below
            write(lacing.size())
            lacing.writeTo(this)
            for (p in packets) write(p)
        }.toByteArray()
        val crc = OggCrc.of(page)
        for (i in 0 until 4) page[22 + i] = (crc ushr (8 * i)).toByte()
        out.write(page)
        out.flush()
        fileBytes += page.size
        durableSync()
    }

    private fun ByteArrayOutputStream.writeLe(value: Long, bytes: Int) {
        for (i in 0 until bytes) write((value ushr (8 * i)).toInt() and 0xFF)
    }

    private companion object {
        const val RATE = 16_000
        const val FRAME = 320
        const val MAX_PACKET = 1275
        const val PACKETS_PER_PAGE = 50
        const val BOS = 0x02
        const val EOS = 0x04
    }
}

/** CRC32 de Ogg: polinomio 0x04C11DB7, sin reflexión, valor inicial 0. */
internal object OggCrc {
    private val table = IntArray(256) { n ->
        var r = n shl 24
        repeat(8) { r = if (r and 0x80000000.toInt() != 0) (r shl 1) xor 0x04C11DB7 else r shl 1 }
        r
    }

    fun of(bytes: ByteArray): Int {
        var crc = 0
        for (b in bytes) crc = (crc shl 8) xor table[((crc ushr 24) xor (b.toInt() and 0xFF)) and 0xFF]
        return crc
    }
}
