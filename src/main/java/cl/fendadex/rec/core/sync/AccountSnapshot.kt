/*
 * Serializable account state; every field has a default, so kotlinx.serialization can decode
 * payloads that omit any of them.
 */
package cl.fendadex.rec.core.sync

import kotlinx.serialization.Serializable

@Serializable
data class AccountSnapshot(
    val email: String? = null,
    val subscriptionStatus: String? = null,
    val planCode: String? = null,
    val storageBytes: Long? = null,
    val usedBytes: Long? = null,
    val priceClp: Int? = null,
    val devices: List<LinkedDevice> = emptyList(),
)
