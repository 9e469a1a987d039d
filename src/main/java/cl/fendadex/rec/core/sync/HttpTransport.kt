package cl.fendadex.rec.core.sync

/** Transporte HTTP usado por el cliente de sincronización. */
interface HttpTransport {
    /** Ejecuta una request. */
    @Throws(TransportException::class)
    fun execute(request: HttpRequest): HttpResponse
}
