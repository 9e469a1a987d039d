/*
 * Wraps an injected HttpTransport to speak the Rec v1 server protocol, turning each exchange into
 * an AccountOutcome or UploadOutcome value. register and login both go through authenticate,
 * logout and account send a bearer token, and upload chains an announce, a PUT and a complete
 * step, stopping at the first response that classify maps to an outcome. Every request gets its
 * headers from authHeaders and its URL from join, and one lenient Json instance decodes bodies.
 * Only TransportException is caught here; any other exception from the transport reaches the
 * caller.
 */
package cl.fendadex.rec.core.sync

import kotlinx.serialization.json.Json

/**
 * Cliente del backend Rec v1 sobre un [HttpTransport] inyectado. Este
 * objeto sabe del dialecto del servidor —rutas, encabezados `vnd.rec.v1+json`,
 * handshake de tres pasos, códigos—, pero no sabe de SQLite, cola ni reloj:
 * cada llamada devuelve un resultado ya clasificado para quien la orquesta.
 */
class RecApi(
    private val transport: HttpTransport,
    private val userAgent: String = "RecAndroid/0.1.0",
) {
    /**
     * With ignoreUnknownKeys, extra server fields do not break decoding. With explicitNulls off,
     * null properties are left out when encoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /**
     * register and login differ only in path, so both share authenticate's status mapping.
     */
    fun register(
        baseUrl: String,
        email: String,
        password: String,
        deviceId: String,
        deviceName: String,
    ): AccountOutcome = authenticate(baseUrl, "/api/v1/auth/register", email, password, deviceId, deviceName)

    fun login(
        baseUrl: String,
        email: String,
        password: String,
        deviceId: String,
        deviceName: String,
    ): AccountOutcome = authenticate(baseUrl, "/api/v1/auth/login", email, password, deviceId, deviceName)

    /**
     * 401 means the token is already dead and 2xx means SignedOut. Any other code, including 403,
     * goes to httpAccount; for example, 503 becomes Unavailable carrying the code.
     */
    fun logout(baseUrl: String, token: String): AccountOutcome {
        val response = try {
            transport.execute(
                HttpRequest(
                    method = "POST",
                    url = join(baseUrl, "/api/v1/auth/logout"),
                    headers = authHeaders(token, idempotencyKey = null),
                    body = "{}".encodeToByteArray(),
                    contentType = JSON,
                ),
            )
        } catch (error: TransportException) {
            // A transport failure has no HTTP status, so only the message is passed.
            return AccountOutcome.Unavailable(error.message ?: "Sin conexión")
        }
        return when {
            response.code == 401 -> AccountOutcome.Rejected("La sesión ya no es válida", response.code)
            response.code in 200..299 -> AccountOutcome.SignedOut("Sesión cerrada en el servidor")
            else -> httpAccount(response)
        }
    }

    fun account(baseUrl: String, token: String): AccountOutcome {
        val response = try {
            transport.execute(
                HttpRequest(
                    method = "GET",
                    url = join(baseUrl, "/api/v1/account"),
                    headers = authHeaders(token, idempotencyKey = null),
                ),
            )
        } catch (error: TransportException) {
            return AccountOutcome.Unavailable(error.message ?: "Sin conexión")
        }
        return when {
            // Unlike logout, a 403 here also counts as a rejected session.
            response.code == 401 || response.code == 403 ->
                AccountOutcome.Rejected(messageOf(response) ?: "Sesión rechazada", response.code)
            response.code in 200..299 -> {
                // Puede venir directamente o bajo "account"; se prueban ambas
                // formas antes de concluir que el contrato no se entendió.
                val envelope = parse(response.body)
                // If the body has no "account" field or fails to parse, the whole body is decoded
                // as a snapshot. For example, {"email":"a@b"} gives Profile through
                // decodeSnapshot.
                val snapshot = envelope?.account ?: decodeSnapshot(response.body)
                if (snapshot != null) {
                    AccountOutcome.Profile(snapshot)
                } else {
                    // A 2xx with neither shape is reported as Unavailable rather than Rejected.
                    AccountOutcome.Unavailable("El servidor no envió la cuenta")
                }
            }
            else -> httpAccount(response)
        }
    }

    /**
     * Sube un segmento ya consolidado: anuncio de metadatos, transferencia del
     * contenido a la ruta que devuelva el anuncio (o por omisión) y
     * confirmación. Un `exists` materializa sin transferir nada. Los fallos de
     * transporte y los estados transitorios responden [UploadOutcome.Retry].
     */
    fun upload(
        baseUrl: String,
        token: String,
        announce: SegmentAnnounce,
        audio: ByteArray,
    ): UploadOutcome {
        // The segment id is the Idempotency-Key for all three steps. A repeat after Retry
        // therefore sends the same key each time.
        val announceResponse = try {
            postJson(
                url = join(baseUrl, "/api/v1/segments"),
                token = token,
                idempotencyKey = announce.id,
                payload = json.encodeToString(SegmentAnnounce.serializer(), announce).encodeToByteArray(),
            )
        } catch (error: TransportException) {
            return UploadOutcome.Retry(error.message ?: "Sin conexión", null)
        }
        // classify returns non-null for every non-2xx code, which ends the upload at this step.
        classify(announceResponse)?.let { return it }

        val announced = parse(announceResponse.body)
        // A null status, from an empty or unparseable body, continues exactly like "accepted".
        when (announced?.status) {
            "exists" -> {
                // El servidor ya lo guardó: convergemos sin mover un byte. Un
                // hash distinto contradice la identidad declarada y no se oculta.
                return if (sameHash(announced.sha256, announce.sha256)) {
                    UploadOutcome.Synced(announce.sha256)
                } else {
                    UploadOutcome.Failed("El servidor ya tiene este identificador con otro contenido")
                }
            }
            "accepted", null -> Unit
            else -> return UploadOutcome.Failed(announced.message ?: "El servidor rechazó el segmento")
        }

        val target = announced?.uploadUrl?.let { absolute(baseUrl, it) }
            ?: join(baseUrl, "/api/v1/segments/${announce.id}/content")
        // The PUT sends the raw audio with X-Content-SHA256 added to the usual headers, so the
        // declared hash travels with the bytes.
        val put = try {
            transport.execute(
                HttpRequest(
                    method = "PUT",
                    url = target,
                    headers = authHeaders(token, idempotencyKey = announce.id) +
                        ("X-Content-SHA256" to announce.sha256),
                    body = audio,
                    contentType = "application/octet-stream",
                ),
            )
        } catch (error: TransportException) {
            return UploadOutcome.Retry(error.message ?: "La subida se interrumpió", null)
        }
        classify(put)?.let { return it }

        // The confirmation repeats only the hash and the byte count taken from audio.size, not the
        // full announce metadata.
        val complete = try {
            postJson(
                url = join(baseUrl, "/api/v1/segments/${announce.id}/complete"),
                token = token,
                idempotencyKey = announce.id,
                payload = json.encodeToString(
                    CompleteBody.serializer(),
                    CompleteBody(sha256 = announce.sha256, sizeBytes = audio.size.toLong()),
                ).encodeToByteArray(),
            )
        } catch (error: TransportException) {
            return UploadOutcome.Retry(error.message ?: "No se pudo confirmar la subida", null)
        }
        classify(complete)?.let { return it }
        val confirmed = parse(complete.body)
        // An absent status passes, and "stored" and "exists" pass. Any other status string fails
        // with the server's message.
        if (confirmed?.status != null &&
            confirmed.status != "stored" &&
            confirmed.status != "exists"
        ) {
            return UploadOutcome.Failed(confirmed.message ?: "Confirmación rechazada")
        }
        // The hash must still be echoed back. A 2xx with an empty body makes confirmed null,
        // sameHash false and the result Failed.
        return if (sameHash(confirmed?.sha256, announce.sha256)) {
            UploadOutcome.Synced(announce.sha256)
        } else {
            UploadOutcome.Failed("El servidor confirmó un hash distinto")
        }
    }

    /**
     * This is the shared body of register and login. It sends the credentials and device identity
     * with no bearer token, then maps 401, 403 and 422 to Rejected before looking at success.
     */
    private fun authenticate(
        baseUrl: String,
        path: String,
        email: String,
        password: String,
        deviceId: String,
        deviceName: String,
    ): AccountOutcome {
        val response = try {
            // With token and key null, authHeaders sends neither Authorization nor
            // Idempotency-Key.
            postJson(
                url = join(baseUrl, path),
                token = null,
                idempotencyKey = null,
                payload = json.encodeToString(
                    AuthBody.serializer(),
                    AuthBody(email, password, deviceId, deviceName),
                ).encodeToByteArray(),
            )
        } catch (error: TransportException) {
            return AccountOutcome.Unavailable(error.message ?: "Sin conexión")
        }
        return when {
            // Para estas rutas un 401/403 son credenciales (o registro) rechazados
            // y un 422 es validación: se propaga el mensaje real del servidor.
            response.code == 401 || response.code == 403 || response.code == 422 ->
                AccountOutcome.Rejected(
                    messageOf(response) ?: "Credenciales rechazadas",
                    response.code,
                )
            response.code in 200..299 -> {
                val body = parse(response.body)
                val token = body?.token
                // A blank token such as "  " is treated the same as a missing one.
                if (token.isNullOrBlank()) {
                    // Respuesta 2xx sin token es un contrato no entendido, no un
                    // rechazo de credenciales.
                    AccountOutcome.Unavailable(body?.message ?: "El servidor no entregó un token")
                } else {
                    // The account snapshot may be null; the token alone makes the result
                    // Authenticated.
                    AccountOutcome.Authenticated(token, body?.account)
                }
            }
            else -> httpAccount(response)
        }
    }

    /**
     * Exceptions are not caught here, so every caller wraps this call to turn TransportException
     * into an outcome.
     */
    private fun postJson(
        url: String,
        token: String?,
        idempotencyKey: String?,
        payload: ByteArray,
    ): HttpResponse = transport.execute(
        HttpRequest(
            method = "POST",
            url = url,
            headers = authHeaders(token, idempotencyKey),
            body = payload,
            contentType = JSON,
        ),
    )

    /**
     * Blank values are skipped, so an empty token sends no Authorization header instead of "Bearer
     * ".
     */
    private fun authHeaders(token: String?, idempotencyKey: String?): Map<String, String> = buildMap {
        put("Accept", "application/vnd.rec.v1+json")
        put("User-Agent", userAgent)
        if (!token.isNullOrBlank()) put("Authorization", "Bearer $token")
        if (!idempotencyKey.isNullOrBlank()) put("Idempotency-Key", idempotencyKey)
    }

    /**
     * Traduce los estados que comparten los pasos de subida. `null` significa
     * 2xx y deja al llamador leer el cuerpo; lo demás ya tiene forma de
     * resultado.
     */
    private fun classify(response: HttpResponse): UploadOutcome? {
        // Auth codes are checked before the retry set, and the retry set before success. Every
        // other code, including 1xx and 3xx, becomes Failed; for example, 409 gives "Solicitud
        // rechazada (409)" when the body has no message.
        return when {
            response.code == 401 || response.code == 403 ->
                UploadOutcome.AuthRequired(messageOf(response) ?: "Sesión rechazada")
            response.code == 408 || response.code == 429 || response.code >= 500 ->
                UploadOutcome.Retry(
                    messageOf(response) ?: "El servidor no pudo completar la transferencia",
                    response.code,
                )
            response.code in 200..299 -> null
            else -> UploadOutcome.Failed(messageOf(response) ?: "Solicitud rechazada (${response.code})")
        }
    }

    /**
     * Callers have already handled 2xx and their own auth codes. Here 404 gets a fixed message
     * whatever its body, while 408, 429 and 5xx keep the body's message. Anything else, such as
     * 400, becomes Rejected.
     */
    private fun httpAccount(response: HttpResponse): AccountOutcome = when {
        response.code == 408 || response.code == 429 || response.code >= 500 ||
            response.code == 404 -> AccountOutcome.Unavailable(
            when (response.code) {
                404 -> "El servicio todavía no está disponible"
                else -> messageOf(response) ?: "El servicio no respondió"
            },
            response.code,
        )
        else -> AccountOutcome.Rejected(messageOf(response) ?: "Solicitud rechazada", response.code)
    }

    /**
     * An empty body and any decoding error both give null, so callers cannot tell a missing body
     * from a malformed one.
     */
    private fun parse(body: ByteArray): ServerBody? =
        if (body.isEmpty()) {
            null
        } else {
            try {
                json.decodeFromString(ServerBody.serializer(), body.decodeToString())
            } catch (e: Exception) {
                null
            }
        }

    /** Prioriza el mensaje del cuerpo JSON; cae al texto crudo o a null. */
    private fun messageOf(response: HttpResponse): String? {
        // A blank JSON message falls through to the raw text. For example, {"message":""} returns
        // that JSON text itself.
        parse(response.body)?.message?.let { if (it.isNotBlank()) return it }
        val text = response.body.decodeToString().trim()
        // Un cuerpo HTML no se muestra como mensaje.
        if (text.isBlank() || text.startsWith("<")) return null
        // Raw text is capped at 180 characters.
        return text.take(180)
    }

    /**
     * This handles the case where the account arrives at the top level rather than under
     * "account".
     */
    private fun decodeSnapshot(body: ByteArray): AccountSnapshot? = try {
        val snapshot = json.decodeFromString(AccountSnapshot.serializer(), body.decodeToString())
        // Un objeto vacío decodifica sin error; sin ningún campo no es un perfil.
        snapshot.takeIf { it.email != null || it.subscriptionStatus != null || it.planCode != null }
    } catch (e: Exception) {
        null
    }

    /**
     * A missing server hash never matches; the comparison ignores hex letter case.
     */
    private fun sameHash(actual: String?, expected: String): Boolean =
        actual != null && actual.equals(expected, ignoreCase = true)

    private fun absolute(baseUrl: String, url: String): String =
        if (url.startsWith("http://") || url.startsWith("https://")) url else join(baseUrl, url)

    private fun join(baseUrl: String, path: String): String =
        baseUrl.trimEnd('/') + "/" + path.trimStart('/')

    companion object {
        const val DEFAULT_BASE: String = "https://sync.example"

        // This is the content type for logout and every postJson request.
        const val JSON: String = "application/json"
    }
}
