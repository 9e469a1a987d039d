/*
 * Holds a server response for kotlinx.serialization; every field defaults to null, so keys missing
 * from the payload decode without error.
 */
package cl.fendadex.rec.core.sync

import kotlinx.serialization.Serializable

@Serializable
data class ServerBody(
    val status: String? = null,
    val sha256: String? = null,
    val uploadUrl: String? = null,
    val message: String? = null,
    val token: String? = null,
    val account: AccountSnapshot? = null,
)
