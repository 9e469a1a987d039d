/*
 * Holds email, password and device identity as one kotlinx-serializable payload.
 */
package cl.fendadex.rec.core.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class AuthBody(
    val email: String,
    val password: String,
    val deviceId: String,
    val deviceName: String,
)
