/*
 * Round-trips SegmentEnvelope.pack and unpack, and checks each way unpack refuses malformed bytes.
 * The header built here is four magic bytes followed by a little-endian Int metadata length, eight
 * bytes in all, so each case can vary one field alone.
 */
package cl.fendadex.rec.core.storage

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SegmentEnvelopeTest {
    @Test
    fun packedEnvelopeUnpacksToItsPartsEvenWithoutAudio() {
        val unpacked = SegmentEnvelope.unpack(SegmentEnvelope.pack("{}".encodeToByteArray(), ByteArray(0)))
        assertArrayEquals("{}".encodeToByteArray(), unpacked.metaJson)
        assertArrayEquals(ByteArray(0), unpacked.audio)
    }

    @Test
    fun malformedEnvelopesAreRejectedWithTheirReason() {
        fun header(magic: String, metaLen: Int) =
            ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put(magic.encodeToByteArray()).putInt(metaLen).array()

        val cases = listOf(
            ByteArray(7) to "Sobre de grabación incompleto",
            header("RSEX", 2) + "{}".encodeToByteArray() to "Sobre de grabación no reconocido",
            header("RSEG", 1) + "{".encodeToByteArray() to "Metadatos vacíos",
            header("RSEG", -5) to "Metadatos vacíos",
            header("RSEG", 10) + "{}".encodeToByteArray() to "Metadatos truncados",
        )
        // The IllegalArgumentException message is compared exactly.
        cases.forEach { (bytes, reason) ->
            assertEquals(reason, assertThrows(IllegalArgumentException::class.java) { SegmentEnvelope.unpack(bytes) }.message)
        }
    }
}
