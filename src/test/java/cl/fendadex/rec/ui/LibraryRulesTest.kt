/*
 * Checks the sync summary the recordings list gives for a set of segment sync states: any error
 * outranks syncing, syncing outranks pending, and otherwise states that are all alike get their
 * own label.
 */
package cl.fendadex.rec.ui

import org.junit.Assert.assertEquals
import org.junit.Test

/** The recordings list's sync summary, as RecordingsScreen shows it. */
class LibraryRulesTest {
    @Test
    fun syncSummaryPutsErrorsThenSyncingThenPendingFirst() {
        assertEquals("Hay un error de sincronización", syncSummary(listOf("SYNCED", "PENDING", "SYNCING", "ERROR")))
        assertEquals("Sincronizando", syncSummary(listOf("PENDING", "SYNCING", "SYNCED")))
        assertEquals("Pendiente de respaldo", syncSummary(listOf("SYNCED", "PENDING", "LOCAL")))
        assertEquals("Sincronizada", syncSummary(listOf("SYNCED", "SYNCED")))
        assertEquals("Solo en el teléfono", syncSummary(listOf("LOCAL", "LOCAL")))
        // LOCAL with SYNCED and nothing pending falls to the mixed label.
        assertEquals("Estado mixto", syncSummary(listOf("LOCAL", "SYNCED")))
    }
}
