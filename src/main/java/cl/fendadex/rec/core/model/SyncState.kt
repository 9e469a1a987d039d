package cl.fendadex.rec.core.model

/**
 * RetentionPlanner auto-deletes only LOCAL and SYNCED, through an exhaustive when that must cover
 * every state.
 */
enum class SyncState {
    /** Sin destino de sincronización configurado para esta grabación: existe solo aquí. */
    LOCAL,

    /** Encolada para sincronizar. */
    PENDING,

    /** Subiendo ahora. */
    SYNCING,

    /** Subida. La política puede borrarla de origen. */
    SYNCED,

    /** Falló la sincronización. Nunca se borra sin respaldo confirmado. */
    ERROR,
}
