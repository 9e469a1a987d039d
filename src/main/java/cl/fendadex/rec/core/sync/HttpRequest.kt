package cl.fendadex.rec.core.sync

/**
 * Petición HTTP que el cliente de sincronización entrega a un [HttpTransport].
 */
data class HttpRequest(
    val method: String,
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val body: ByteArray? = null,
    val contentType: String? = null,
)
