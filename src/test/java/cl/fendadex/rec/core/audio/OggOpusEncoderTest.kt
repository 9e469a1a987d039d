package cl.fendadex.rec.core.audio

import io.github.jaredmdobson.concentus.OpusDecoder
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OggOpusEncoderTest {
    /** Ogg's CRC32 bit by bit: polynomial 0x04C11DB7, no reflection, starting at 0. */
    private fun crc(page: ByteArray): Int {
        var crc = 0
        for (b in page) {
            crc = crc xor ((b.toInt() and 0xFF) shl 24)
            repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
        }
        return crc
    }

    @Test
    fun pagesCarryCrcGranulesAndPreSkipThatReadBack() {
        // 1.5 s and 100 samples of a 200→1000 Hz sweep, so a wrong alignment shows.
        val pcm = ShortArray(24_100) { i -> (8000 * sin(2 * PI * (200.0 + 800.0 * i / 24_100 / 2) * i / 16_000)).toInt().toShort() }
        val out = ByteArrayOutputStream()
        var syncs = 0
        val encoder = OggOpusEncoder(out, 24_000) { syncs++ }
        pcm.asList().chunked(320).forEach { encoder.write(it.toShortArray()) }
        encoder.finish()
        val bytes = out.toByteArray()

        val flags = ArrayList<Int>()
        val granules = ArrayList<Long>()
        var pos = 0
        while (pos < bytes.size) {
            assertEquals("OggS", String(bytes, pos, 4))
            val segments = bytes[pos + 26].toInt() and 0xFF
            val length = 27 + segments + (0 until segments).sumOf { bytes[pos + 27 + it].toInt() and 0xFF }
            val page = bytes.copyOfRange(pos, pos + length)
            val header = ByteBuffer.wrap(page).order(ByteOrder.LITTLE_ENDIAN)
            val stored = header.getInt(22)
            page.fill(0, 22, 26)
            assertEquals(crc(page), stored)
            flags += page[5].toInt()
            granules += header.getLong(6)
            pos += length
        }
        assertEquals(flags.size, syncs)
        assertEquals(listOf(2, 0), flags.take(2))
        assertEquals(4, flags.last())
        // OpusHead and OpusTags at 0; audio pages rise in 48 kHz samples; the last one trims the
        // padding: pre-skip plus the samples written.
        val preSkip = OggInspector.inspect(bytes).preSkip48
        assertEquals(312, preSkip) // Concentus' 104-sample lookahead at 16 kHz
        assertEquals(listOf(0L, 0L), granules.take(2))
        assertEquals(granules.drop(2).sorted(), granules.drop(2))
        assertEquals(preSkip + 24_100 * 3L, granules.last())
        assertEquals(50 * 960L, granules[2]) // the first audio page holds 50 packets of 960

        val decoder = OpusDecoder(16_000, 1)
        val frame = ShortArray(1920)
        val decoded = ArrayList<Short>()
        for (packet in OggInspector.audioPackets(bytes)) {
            val n = decoder.decode(packet, 0, packet.size, frame, 0, frame.size, false)
            for (i in 0 until n) decoded += frame[i]
        }
        val played = decoded.drop(preSkip / 3)
        assertTrue(played.size >= pcm.size)
        var dot = 0.0; var a = 0.0; var b = 0.0
        for (i in pcm.indices) {
            dot += pcm[i] * played[i].toDouble(); a += pcm[i] * pcm[i].toDouble(); b += played[i] * played[i].toDouble()
        }
        assertTrue("correlation ${dot / sqrt(a * b)}", dot / sqrt(a * b) > 0.8)
    }
}
