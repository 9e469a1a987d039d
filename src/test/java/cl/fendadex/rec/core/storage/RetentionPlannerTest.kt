/*
 * Checks RetentionPlanner's two rules for freeing space. The age rule deletes recordings older
 * than the retention period. The limit rule applies when usage plus a reserve is over the limit,
 * and deletes the oldest freeable recordings first. A recording is freeable only when it is not a
 * favourite and its sync state is LOCAL or SYNCED, and every case here keeps protected recordings
 * whatever their age. Each decision is checked for the ids to delete, the bytes left, whether a
 * new recording is admitted and, when it is not, the reason.
 */
package cl.fendadex.rec.core.storage

import cl.fendadex.rec.core.model.StoredRecording
import cl.fendadex.rec.core.model.SyncState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RetentionPlannerTest {
    private val planner = RetentionPlanner()
    private val day = 24L * 60 * 60 * 1000
    /**
     * now is fixed at day 100, so every age below is a whole number of days.
     */
    private val now = 100 * day

    /**
     * size defaults to 10, so each item counts ten bytes unless given otherwise.
     */
    private fun rec(id: String, endedAt: Long, size: Long = 10, favorite: Boolean = false, state: SyncState = SyncState.LOCAL) =
        StoredRecording(id, endedAt, size, favorite, state)

    @Test
    fun onlyNonFavouriteLocalOrSyncedRecordingsCanGo() {
        // Runs through every SyncState entry and checks each one both with and without the
        // favourite flag.
        SyncState.entries.forEach { state ->
            val freeable = state == SyncState.LOCAL || state == SyncState.SYNCED
            assertEquals(state.name, freeable, planner.canAutoDelete(rec("a", 0, state = state)))
            assertFalse(state.name, planner.canAutoDelete(rec("a", 0, favorite = true, state = state)))
        }
    }

    @Test
    fun ageRuleDeletesExpiredFreeableOnesAndKeepsProtectedOnes() {
        val items = listOf(
            rec("new", now - 1 * day),
            rec("expiredFav", now - 40 * day, favorite = true),
            rec("expiredPending", now - 40 * day, state = SyncState.PENDING),
            rec("expired", now - 31 * day),
            rec("justInside", now - 30 * day),
        )
        // The total is 50 bytes against a limit of 1000, so only the age rule acts. expired (31
        // days) goes, while justInside, at exactly 30 days, stays, leaving 40 bytes.
        val decision = planner.decide(items, limitBytes = 1_000, retentionDays = 30, nowEpochMs = now)
        assertEquals(listOf("expired"), decision.deleteIds)
        assertEquals(40L, decision.bytesAfterDeletes)
        assertTrue(decision.admitNewRecording)
        assertNull(decision.reason)
        // Without a retention period nothing expires.
        assertEquals(emptyList<String>(), planner.decide(items, 1_000, 0, now).deleteIds)
    }

    @Test
    fun limitRuleDeletesOldestFirstUntilUsagePlusReserveFits() {
        val items = listOf(
            rec("c", 3 * day), rec("a", 1 * day), rec("fav", 0, favorite = true), rec("b", 2 * day, state = SyncState.SYNCED),
        )
        // 40 used, reserve 15, limit 35: a and b go, c stays.
        val decision = planner.decide(items, limitBytes = 35, retentionDays = 0, nowEpochMs = now, reserveBytes = 15)
        // Deletion follows end time, not list order. Dropping a (day 1) leaves 30 + 15 = 45, still
        // over 35. Dropping b (day 2) leaves 20 + 15 = 35, which fits. fav is older than both but
        // protected.
        assertEquals(listOf("a", "b"), decision.deleteIds)
        assertEquals(20L, decision.bytesAfterDeletes)
        assertTrue(decision.admitNewRecording)
        // Exactly at the limit still admits.
        assertEquals(emptyList<String>(), planner.decide(items, 40, 0, now).deleteIds)
    }

    @Test
    fun whenNothingMoreCanGoRecordingIsRefusedWithTheRightReason() {
        val held = planner.decide(
            listOf(rec("fav", 0, size = 50, favorite = true), rec("err", 1, size = 50, state = SyncState.ERROR), rec("a", 2)),
            limitBytes = 100, retentionDays = 0, nowEpochMs = now, reserveBytes = 5,
        )
        // 110 bytes are used. Deleting a leaves 100, and 100 + 5 is still over 100 with only a
        // favourite and an ERROR item left. The delete is still listed, but recording is refused.
        assertEquals(listOf("a"), held.deleteIds)
        assertFalse(held.admitNewRecording)
        assertTrue(held.reason!!.contains("favoritas"))

        // Even after its only item goes, the 5-byte reserve alone exceeds the 4-byte limit, so the
        // reason given is the plain limit message.
        val full = planner.decide(listOf(rec("a", 0)), limitBytes = 4, retentionDays = 0, nowEpochMs = now, reserveBytes = 5)
        assertEquals(listOf("a"), full.deleteIds)
        assertFalse(full.admitNewRecording)
        assertEquals("Se alcanzó el límite de almacenamiento.", full.reason)
    }
}
