/*
 * Frames a recording segment as one byte array: pack writes an 8-byte header (four marker bytes,
 * then the metadata length as a little-endian int), followed by the JSON and the audio. unpack
 * checks the header and splits the two parts back apart.
 */
package cl.fendadex.rec.core.storage

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Sobre binario: cabecera de 8 bytes (MAGIC + largo de los metadatos, little endian),
 * luego los metadatos JSON y luego el audio.
 */
object SegmentEnvelope {
    private val MAGIC = byteArrayOf('R'.code.toByte(), 'S'.code.toByte(), 'E'.code.toByte(), 'G'.code.toByte())

    fun pack(metaJson: ByteArray, audio: ByteArray): ByteArray {
        val header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
        header.put(MAGIC)
        header.putInt(metaJson.size)
        return header.array() + metaJson + audio
    }

    data class Unpacked(val metaJson: ByteArray, val audio: ByteArray)

    fun unpack(plaintext: ByteArray): Unpacked {
        require(plaintext.size >= 8) { "Sobre de grabación incompleto" }
        require(plaintext[0] == MAGIC[0] && plaintext[1] == MAGIC[1] &&
                plaintext[2] == MAGIC[2] && plaintext[3] == MAGIC[3]) { "Sobre de grabación no reconocido" }
        /**
         * The length sits in bytes 4..7, read with the same byte order pack used to write it.
         */
        val metaLen = ByteBuffer.wrap(plaintext, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
        /**
         * Also rejects a negative length read from a damaged header.
         */
        require(metaLen >= 2) { "Metadatos vacíos" }   // {}

        require(metaLen + 8 <= plaintext.size) { "Metadatos truncados" }
        /**
         * For example, metaLen 10 in a 30-byte array gives bytes 8..17 as metadata and 18..29 as
         * audio, which may be empty.
         */
        return Unpacked(metaJson = plaintext.copyOfRange(8, 8 + metaLen), audio = plaintext.copyOfRange(8 + metaLen, plaintext.size))
    }
}
