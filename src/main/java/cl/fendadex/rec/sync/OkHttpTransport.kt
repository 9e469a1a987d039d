/*
 * Adapts the core HttpTransport to OkHttp by turning each request into a synchronous call and
 * returning its status code and full body bytes, with IOException rethrown as TransportException.
 */
package cl.fendadex.rec.sync

import cl.fendadex.rec.core.sync.HttpRequest
import cl.fendadex.rec.core.sync.HttpResponse
import cl.fendadex.rec.core.sync.HttpTransport
import cl.fendadex.rec.core.sync.TransportException
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Cliente HTTP real sobre OkHttp.
 */
class OkHttpTransport(private val client: OkHttpClient) : HttpTransport {

    override fun execute(request: HttpRequest): HttpResponse {
        return try {
            val method = request.method.uppercase()
            // GET and DELETE carry no body. Other methods always get one: an empty array if none
            // is given, typed octet-stream when contentType is null.
            val body = if (method == "GET" || method == "DELETE") null
            else (request.body ?: ByteArray(0))
                .toRequestBody((request.contentType ?: "application/octet-stream").toMediaType())
            val builder = Request.Builder().url(request.url)
            request.headers.forEach { (k, v) -> builder.header(k, v) }
            builder.method(method, body)
            // use closes the response after its body is read fully into memory, and a missing body
            // becomes an empty array.
            client.newCall(builder.build()).execute().use { response ->
                HttpResponse(response.code, response.body?.bytes() ?: ByteArray(0))
            }
        } catch (e: IOException) {
            // Sin cobertura / caídas: se informa como error de transporte.
            throw TransportException(e.message ?: "Sin conexión", e)
        }
    }
}
