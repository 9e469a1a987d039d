package cl.fendadex.rec.core.audio

/** Destino del audio de un segmento abierto (archivo codificado). */
interface AudioSink {
    fun write(pcm: ShortArray)

    /** Bytes que ocupa ya el archivo, contando lo que el codificador aún retiene. */
    fun bytesWritten(): Long

    /** Margen de bytes que puede añadir la próxima trama. */
    fun estimatedAdditionalBytes(): Long

    fun samplesWritten(): Long

    /** Cierra el archivo como audio completo y reproducible. */
    fun finish()

    /** Descarta el archivo parcial. */
    fun abort()
}
