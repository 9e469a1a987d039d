package cl.fendadex.rec.ui

import cl.fendadex.rec.data.SegmentEntity
import cl.fendadex.rec.data.SessionEntity
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The recordings list's filters and sync summary, as RecordingsScreen applies them. */
class LibraryRulesTest {
    private val today = LocalDate.now()

    /** Noon of a day [daysAgo] back, so the windows' edges are half a day away either side. */
    private fun noon(daysAgo: Long) = today.minusDays(daysAgo).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    private fun group(startedAt: Long, vararg states: String, favorite: Boolean = false) = SessionGroup(
        SessionEntity("s", startedAt, startedAt + 60_000, "STOPPED"),
        states.mapIndexed { i, state ->
            SegmentEntity("g$i", "s", i + 1, startedAt, startedAt + 1000, 1000, 100, "", "", "opus", 16_000, 24_000,
                state, null, favorite && i == 0, null, null, null, null, false, 0, 0)
        },
    )

    private fun shown(g: SessionGroup, date: DateFilter = DateFilter.ALL, favorites: Boolean = false, sync: SyncFilter = SyncFilter.ALL, day: String = "") =
        passesFilters(g, date, favorites, sync, day, today)

    @Test
    fun eachDateFilterKeepsItsDays() {
        val byAge = listOf(0L, 1, 6, 8, 29, 31).associateWith { group(noon(it), "LOCAL") }
        fun ages(filter: DateFilter, day: String = "") = byAge.filterValues { shown(it, filter, day = day) }.keys.toList()
        assertEquals(listOf(0L, 1, 6, 8, 29, 31), ages(DateFilter.ALL))
        assertEquals(listOf(0L), ages(DateFilter.TODAY))
        assertEquals(listOf(1L), ages(DateFilter.YESTERDAY))
        assertEquals(listOf(0L, 1, 6), ages(DateFilter.WEEK))
        assertEquals(listOf(0L, 1, 6, 8, 29), ages(DateFilter.MONTH))
        assertEquals(listOf(8L), ages(DateFilter.DAY, today.minusDays(8).toString()))
        // A day text that doesn't parse, or none, matches nothing rather than everything.
        assertEquals(emptyList<Long>(), ages(DateFilter.DAY, "ayer"))
        assertEquals(emptyList<Long>(), ages(DateFilter.DAY, ""))
    }

    @Test
    fun favouriteAndSyncFilters() {
        val now = noon(0)
        // One favourite segment is enough for the session.
        assertTrue(shown(group(now, "LOCAL", "LOCAL", favorite = true), favorites = true))
        assertFalse(shown(group(now, "LOCAL"), favorites = true))
        // Pending also shows uploads already under way.
        assertTrue(shown(group(now, "SYNCING"), sync = SyncFilter.PENDING))
        assertTrue(shown(group(now, "SYNCED", "PENDING"), sync = SyncFilter.PENDING))
        assertFalse(shown(group(now, "LOCAL", "ERROR"), sync = SyncFilter.PENDING))
        assertTrue(shown(group(now, "SYNCED", "ERROR"), sync = SyncFilter.ERROR))
        assertFalse(shown(group(now, "PENDING", "SYNCING"), sync = SyncFilter.ERROR))
        // Every filter must pass: an error from yesterday is not in today's errors.
        assertFalse(shown(group(noon(1), "ERROR"), DateFilter.TODAY, sync = SyncFilter.ERROR))
    }

    @Test
    fun syncSummaryPutsErrorsThenSyncingThenPendingFirst() {
        assertEquals("Hay un error de sincronización", syncSummary(listOf("SYNCED", "PENDING", "SYNCING", "ERROR")))
        assertEquals("Sincronizando", syncSummary(listOf("PENDING", "SYNCING", "SYNCED")))
        assertEquals("Pendiente de respaldo", syncSummary(listOf("SYNCED", "PENDING", "LOCAL")))
        assertEquals("Sincronizada", syncSummary(listOf("SYNCED", "SYNCED")))
        assertEquals("Solo en el teléfono", syncSummary(listOf("LOCAL", "LOCAL")))
        assertEquals("Estado mixto", syncSummary(listOf("LOCAL", "SYNCED")))
    }
}
