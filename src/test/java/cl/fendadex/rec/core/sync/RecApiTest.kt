/*
 * Tests how RecApi turns HTTP answers into AccountOutcome and UploadOutcome values. It uses an
 * in-memory HttpTransport that records each request and answers through a lambda. An upload is
 * made of the steps named here (POST segments, PUT content, POST complete), and uploadFailingAt
 * lets any one of them fail while the others succeed. The cases cover refused tokens, transient
 * errors, transport exceptions, 404s, hash agreement on exists and stored answers, and sign-ups
 * that return no token.
 */
package cl.fendadex.rec.core.sync

import org.junit.Assert.assertEquals
import org.junit.Test

/** Cómo RecApi clasifica las respuestas del servidor, con un transporte falso. */
class RecApiTest {

    /**
     * Every request sent by any api() in the running test, in order. JUnit makes a fresh test
     * instance for each test, so the list starts empty.
     */
    private val sent = mutableListOf<HttpRequest>()

    private fun api(answer: (HttpRequest) -> HttpResponse) = RecApi(object : HttpTransport {
        override fun execute(request: HttpRequest): HttpResponse {
            sent += request
            return answer(request)
        }
    })

    /**
     * A response whose body is the given text as UTF-8 bytes, empty by default.
     */
    private fun reply(code: Int, body: String = "") = HttpResponse(code, body.encodeToByteArray())

    /**
     * 64 hex characters, the length of a SHA-256 digest written in hex.
     */
    private val hash = "ab".repeat(32)
    /**
     * sizeBytes 3 matches the three audio bytes below.
     */
    private val announce = SegmentAnnounce(
        id = "seg-1", sessionId = "ses-1", sequence = 0, startedAt = 0, endedAt = 1_000,
        durationMs = 1_000, sha256 = hash, codec = "opus", sampleRate = 16_000, bitrate = 24_000,
        sizeBytes = 3, deviceId = "dev-1",
    )
    private val audio = byteArrayOf(1, 2, 3)

    /** Answers 2xx to the steps before [failing] (method and last path part) and [code] there. */
    private fun uploadFailingAt(failing: String, code: Int, body: String = ""): UploadOutcome =
        api { request ->
            val step = request.method + " " + request.url.substringAfterLast('/')
            // Every other step answers 200 with an accepted status, so the upload reaches the
            // failing step.
            if (step == failing) reply(code, body) else reply(200, """{"status":"accepted"}""")
        }.upload("http://h", "tok", announce, audio)

    @Test
    fun refusedTokenAsksForAuth() {
        val body = """{"message":"token vencido"}"""
        // The JSON message field becomes the outcome's message, and the HTTP code is kept.
        assertEquals(AccountOutcome.Rejected("token vencido", 401), api { reply(401, body) }.account("http://h", "tok"))
        assertEquals(AccountOutcome.Rejected("token vencido", 401), api { reply(401, body) }.login("http://h", "a@b.cl", "12345678", "d", "n"))
        // For uploads, a 401 at either of these steps asks for sign-in instead of a retry.
        assertEquals(UploadOutcome.AuthRequired("token vencido"), uploadFailingAt("POST segments", 401, body))
        assertEquals(UploadOutcome.AuthRequired("token vencido"), uploadFailingAt("PUT content", 401, body))
    }

    @Test
    fun transientAnswersRetryOrAreUnavailable() {
        // A body that is not JSON is used as the message as it stands.
        assertEquals(AccountOutcome.Unavailable("ocupado", 503), api { reply(503, "ocupado") }.account("http://h", "tok"))
        assertEquals(AccountOutcome.Unavailable("ocupado", 503), api { reply(503, "ocupado") }.logout("http://h", "tok"))
        assertEquals(UploadOutcome.Retry("ocupado", 503), uploadFailingAt("POST complete", 503, "ocupado"))
        // A page of HTML is not shown as the message.
        assertEquals(
            UploadOutcome.Retry("El servidor no pudo completar la transferencia", 502),
            uploadFailingAt("PUT content", 502, "<html>Bad gateway</html>"),
        )
        // A transport exception has no HTTP code, so the code is null and the exception's message
        // is carried.
        assertEquals(
            UploadOutcome.Retry("sin red", null),
            api { throw TransportException("sin red") }.upload("http://h", "tok", announce, audio),
        )
        // 404 is a service not yet there for account calls, but a refused segment for uploads.
        assertEquals(
            AccountOutcome.Unavailable("El servicio todavía no está disponible", 404),
            api { reply(404, """{"message":"no"}""") }.account("http://h", "tok"),
        )
        // Uploads treat a 404 as final and carry the server's message.
        assertEquals(UploadOutcome.Failed("no"), uploadFailingAt("PUT content", 404, """{"message":"no"}"""))
    }

    @Test
    fun existsConvergesOnlyWithTheSameHash() {
        val same = api { reply(200, """{"status":"exists","sha256":"${hash.uppercase()}"}""") }
            .upload("http://h", "tok", announce, audio)
        // The server's hash is sent upper-case, so the comparison ignores case.
        assertEquals(UploadOutcome.Synced(hash), same)
        // Only the announce POST was made: an exists answer with a matching hash skips the PUT and
        // complete steps.
        assertEquals(listOf("POST"), sent.map { it.method })

        val other = api { reply(200, """{"status":"exists","sha256":"${"cd".repeat(32)}"}""") }
            .upload("http://h", "tok", announce, audio)
        assertEquals(UploadOutcome.Failed("El servidor ya tiene este identificador con otro contenido"), other)

        val confirmedOther = api { request ->
            if (request.url.endsWith("/complete")) reply(200, """{"status":"stored","sha256":"${"cd".repeat(32)}"}""")
            else reply(202, """{"status":"accepted"}""")
        }.upload("http://h", "tok", announce, audio)
        // Every step before complete answers 202 accepted, so the mismatch only shows in
        // complete's hash.
        assertEquals(UploadOutcome.Failed("El servidor confirmó un hash distinto"), confirmedOther)
    }

    @Test
    fun successWithoutTokenIsUnavailable() {
        // An empty body, an empty object and a blank token all count as no token, even when an
        // account is present.
        for (body in listOf("", "{}", """{"token":"  ","account":{"email":"a@b.cl"}}""")) {
            val outcome = api { reply(200, body) }.register("http://h", "a@b.cl", "12345678", "d", "n")
            assertEquals(AccountOutcome.Unavailable("El servidor no entregó un token"), outcome)
        }
    }
}
