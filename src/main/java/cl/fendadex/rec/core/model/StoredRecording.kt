package cl.fendadex.rec.core.model

/** Vista mínima de una grabación cerrada, lo justo para decidir qué puede borrarse solo. */
data class StoredRecording(
    val id: String,
    val endedAt: Long,
    val sizeBytes: Long,
    val favorite: Boolean,
    val syncState: SyncState,
)
