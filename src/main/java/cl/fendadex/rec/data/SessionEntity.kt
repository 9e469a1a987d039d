/*
 * Holds one session row, where state is raw text and endedAt may be null.
 */
package cl.fendadex.rec.data

data class SessionEntity(
    val id: String,
    val startedAt: Long,
    val endedAt: Long?,
    val state: String,
)
