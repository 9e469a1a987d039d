/*
 * Holds a kotlinx-serializable device record whose three fields all default to null.
 */
package cl.fendadex.rec.core.sync

import kotlinx.serialization.Serializable

@Serializable
data class LinkedDevice(
    val id: String? = null,
    val name: String? = null,
    val lastSeenAt: Long? = null,
)
