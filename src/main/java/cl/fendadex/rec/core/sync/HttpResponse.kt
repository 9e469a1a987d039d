/*
 * Carries a status code, raw body bytes and headers, which default empty.
 */
package cl.fendadex.rec.core.sync

data class HttpResponse(val code: Int, val body: ByteArray, val headers: Map<String, String> = emptyMap())
