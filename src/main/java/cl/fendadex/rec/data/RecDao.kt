/*
 * Declares the session and segment queries that the repository runs: suspend calls for one-off
 * reads and writes, and Flow streams for observed lists and totals. An upload run calls
 * resetErrors on manual runs only, then resetSyncing, then nextPending until it returns null.
 */
package cl.fendadex.rec.data

import kotlinx.coroutines.flow.Flow

/**
 * Acceso a sesiones y segmentos. La implementación es [RecDao_Impl], escrita tal como la genera
 * Room; las consultas están allí.
 */
interface RecDao {
    suspend fun insertSession(session: SessionEntity)

    suspend fun insertSegment(segment: SegmentEntity): Long

    fun observeSessions(): Flow<List<SessionEntity>>

    fun observeSegments(): Flow<List<SegmentEntity>>

    fun observeUsed(): Flow<Long>

    fun observeOutstanding(): Flow<Int>

    suspend fun segmentsOf(sessionId: String): List<SegmentEntity>

    suspend fun allSegments(): List<SegmentEntity>

    suspend fun segment(id: String): SegmentEntity?

    suspend fun maxSequence(sessionId: String): Int

    suspend fun session(id: String): SessionEntity?

    suspend fun activeSessions(): List<SessionEntity>

    suspend fun nextPending(now: Long): SegmentEntity?

    suspend fun countSegments(sessionId: String): Int

    suspend fun updateSession(id: String, endedAt: Long?, state: String)

    suspend fun favoriteSession(sessionId: String, favorite: Boolean)

    /**
     * The attempts value is stored as given: the repository passes the old count when marking
     * SYNCING or on AuthRequired, and the incremented count after any other upload outcome.
     */
    suspend fun updateSync(id: String, state: String, error: String?, attempts: Int)

    suspend fun resetErrors()

    suspend fun resetSyncing()

    suspend fun promoteLocal()

    suspend fun notePending(message: String)

    suspend fun deleteSegment(id: String)

    suspend fun deleteSession(id: String)
}
