package cl.fendadex.rec.core.audio

import java.io.ByteArrayOutputStream

/** Lee un flujo Ogg Opus en memoria: su cabecera OpusHead y sus paquetes de audio. */
object OggInspector {
    /** [preSkip48]: muestras a 48 kHz que el decodificador descarta al inicio. */
    data class OpusInfo(val preSkip48: Int)

    fun inspect(bytes: ByteArray): OpusInfo {
        val head = packets(bytes).firstOrNull()
        require(head != null && head.size >= 19 && String(head, 0, 8) == "OpusHead") { "No es un flujo Ogg Opus" }
        return OpusInfo(preSkip48 = (head[10].toInt() and 0xFF) or ((head[11].toInt() and 0xFF) shl 8))
    }

    /** Paquetes Opus tras OpusHead y OpusTags. */
    fun audioPackets(bytes: ByteArray): List<ByteArray> = packets(bytes).drop(2)

    /**
     * Rebuilds packets from the lacing values: a value under 255 ends a packet, and a packet may
     * continue on the next page. A page cut short (a partial file) ends the reading.
     */
    private fun packets(bytes: ByteArray): List<ByteArray> {
        val packets = ArrayList<ByteArray>()
        val current = ByteArrayOutputStream()
        var pos = 0
        while (pos + 27 <= bytes.size && String(bytes, pos, 4) == "OggS") {
            val segments = bytes[pos + 26].toInt() and 0xFF
            var data = pos + 27 + segments
            if (data > bytes.size) break
            val lacing = (0 until segments).map { bytes[pos + 27 + it].toInt() and 0xFF }
            if (data + lacing.sum() > bytes.size) break
            for (size in lacing) {
                current.write(bytes, data, size)
                data += size
                if (size < 255) {
                    packets.add(current.toByteArray())
                    current.reset()
                }
            }
            pos = data
        }
        return packets
    }
}
