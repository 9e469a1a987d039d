/*
 * Immutable playback snapshot; the all-default instance means nothing is playing.
 */
package cl.fendadex.rec.ui

data class PlayState(
    val active: Boolean = false,
    val paused: Boolean = false,
    val index: Int = 0,
    val count: Int = 0,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val error: String? = null,
)
