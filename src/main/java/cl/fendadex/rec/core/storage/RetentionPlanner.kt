package cl.fendadex.rec.core.storage

import cl.fendadex.rec.core.model.StoredRecording
import cl.fendadex.rec.core.model.SyncState

/**
 * Política de retención Local First. Función pura sobre una lista de [StoredRecording]:
 * decide qué sesiones borrar y si el equipo puede seguir grabando.
 *
 * Reglas:
 * - Solo se autoborra lo que NO esté marcado como favorito y esté en LOCAL o SYNCED.
 * - Autonomía: borra por antigüedad si hay `retentionDays`>0.
 * - Tope: borra de la más antigua a la más nueva hasta que el uso más la reserva quepa.
 * - Sin espacio ni de dónde liberar: admitNewRecording=false. Nunca se borra un favorito.
 */
class RetentionPlanner {

    fun decide(
        items: List<StoredRecording>,
        limitBytes: Long,
        retentionDays: Int,
        nowEpochMs: Long,
        reserveBytes: Long = 0L,
    ): CapacityDecision {
        // Nunca se borra: favoritos, ni pendientes/errores de sincronización.
        val protectedIds = items.filter { !canAutoDelete(it) }.map { it.id }.toSet()

        // Keeps insertion order and ignores ids the age rule already added.
        val delete = LinkedHashSet<String>()

        if (retentionDays > 0) {
            // Widened to Long before multiplying, because 30 days is 2,592,000,000 ms, which is
            // past Int range.
            val cutoff = nowEpochMs - retentionDays.toLong() * 24 * 60 * 60 * 1000
            items.filter { it.id !in protectedIds && it.endedAt < cutoff }.forEach { delete.add(it.id) }
        }

        val sortedOldest = items.filter { it.id !in protectedIds }.sortedBy { it.endedAt }
        for (item in sortedOldest) {
            // Checked before each add, so deletion stops as soon as usage plus reserve fits. The
            // sum is recomputed on every pass.
            if (used(items, delete) + reserveBytes <= limitBytes) break
            delete.add(item.id)
        }

        val after = used(items, delete)
        val admit = after + reserveBytes <= limitBytes
        val reason = when {
            admit -> null
            // The presence of any protected item selects this message, whatever share of usage it
            // holds.
            items.any { !canAutoDelete(it) } ->
                "No hay espacio liberable. Las grabaciones favoritas o sin respaldo confirmado " +
                    "se conservan, y las nuevas quedan en pausa."
            else -> "Se alcanzó el límite de almacenamiento."
        }
        return CapacityDecision(delete.toList(), after, admit, reason)
    }

    private fun used(items: List<StoredRecording>, delete: Set<String>): Long =
        items.filter { it.id !in delete }.sumOf { it.sizeBytes }

    fun canAutoDelete(item: StoredRecording): Boolean {
        if (item.favorite) return false
        return when (item.syncState) {
            SyncState.LOCAL, SyncState.SYNCED -> true
            SyncState.PENDING, SyncState.SYNCING, SyncState.ERROR -> false
        }
    }
}
