/*
 * Holds one recording segment row with its timing, file, audio, sync and location fields, and
 * reduces it to a StoredRecording that keeps only id, end time, size, favorite flag and parsed
 * sync state.
 */
package cl.fendadex.rec.data

import cl.fendadex.rec.core.model.StoredRecording
import cl.fendadex.rec.core.model.SyncState

data class SegmentEntity(
    val id: String,
    val sessionId: String,
    val sequence: Int,
    val startedAt: Long,
    val endedAt: Long,
    val durationMs: Long,
    val sizeBytes: Long,
    val sha256: String,
    val relativePath: String,
    val codec: String,
    val sampleRate: Int,
    val bitrate: Int,
    val syncState: String,
    val syncError: String?,
    val favorite: Boolean,
    val latitude: Double?,
    val longitude: Double?,
    val accuracyMeters: Float?,
    val locationAt: Long?,
    val recovered: Boolean,
    val syncAttempts: Int,
    val syncNextAt: Long,
) {
    // An unknown stored sync state falls back to LOCAL.
    fun toStored(): StoredRecording = StoredRecording(
        id = id,
        endedAt = endedAt,
        sizeBytes = sizeBytes,
        favorite = favorite,
        syncState = runCatching {
            // valueOf matches the exact constant name, so a value spelled or cased differently
            // throws, and runCatching catches it.
            SyncState.valueOf(syncState)
        }.getOrDefault(SyncState.LOCAL),
    )
}
