/*
 * Stores recording sessions and their segments in two SQLite tables through a Room database,
 * implementing RecDao by hand-binding each entity field to positional SQL parameters and
 * rebuilding entities from result rows by column name. Writes and one-shot reads run as suspend
 * calls through performSuspending on a connection from the shared database. The observe methods
 * instead return Flows from createFlow, which re-run their query whenever the named table changes.
 * Segment sync state is a text column whose values PENDING, ERROR, SYNCING and LOCAL drive the
 * queue queries: promoteLocal, resetErrors and resetSyncing move rows back to PENDING, nextPending
 * picks the next due one, and updateSync records the outcome. Nothing here enforces the order of
 * those calls; callers sequence them.
 */
package cl.fendadex.rec.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Each DAO method prepares its own statement, binds arguments by 1-based index, steps it and
 * closes it in a finally block, so no statement outlives the call that opened it. The read methods
 * repeat the same field-by-field mapping inline, so a change to SegmentEntity or SessionEntity
 * must be made in every copy and in the matching insert adapter.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
class RecDao_Impl(
  __db: RoomDatabase,
) : RecDao {
  /**
   * The one database handle every method uses, both to borrow connections for suspend calls and as
   * the source of table-change notifications for the Flows.
   */
  private val __db: RoomDatabase
  init {
    this.__db = __db
  }

  /**
   * Inserts one SessionEntity per call. The OR ABORT conflict clause makes an insert that breaks a
   * unique or primary key constraint fail with an exception instead of replacing or skipping the
   * existing row.
   */
  private val __insertAdapterOfSessionEntity: EntityInsertAdapter<SessionEntity> = object : EntityInsertAdapter<SessionEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `sessions` (`id`,`startedAt`,`endedAt`,`state`) VALUES (?,?,?,?)"

    // Parameter positions 1 to 4 must match the column list in createQuery exactly; reordering one
    // without the other silently writes values into the wrong columns.
    protected override fun bind(statement: SQLiteStatement, entity: SessionEntity) {
      statement.bindText(1, entity.id)
      statement.bindLong(2, entity.startedAt)
      // endedAt is nullable, so it is copied to a local and bound as SQL NULL when absent;
      // bindLong cannot take a null value.
      val _tmpEndedAt: Long? = entity.endedAt
      if (_tmpEndedAt == null) {
        statement.bindNull(3)
      } else {
        statement.bindLong(3, _tmpEndedAt)
      }
      statement.bindText(4, entity.state)
    }
  }

  /**
   * Inserts one SegmentEntity per call with OR IGNORE, so a row that conflicts with a unique or
   * primary key constraint is skipped without an error and the existing row stays as it was. The
   * 22 placeholders line up one-to-one with the 22 listed columns.
   */
  private val __insertAdapterOfSegmentEntity: EntityInsertAdapter<SegmentEntity> = object : EntityInsertAdapter<SegmentEntity>() {
    protected override fun createQuery(): String = "INSERT OR IGNORE INTO `segments` (`id`,`sessionId`,`sequence`,`startedAt`,`endedAt`,`durationMs`,`sizeBytes`,`sha256`,`relativePath`,`codec`,`sampleRate`,`bitrate`,`syncState`,`syncError`,`favorite`,`latitude`,`longitude`,`accuracyMeters`,`locationAt`,`recovered`,`syncAttempts`,`syncNextAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Binds all 22 fields in column order. Nullable fields (syncError, latitude, longitude,
    // accuracyMeters, locationAt) get bindNull when absent; the rest are always bound, so their
    // entity fields cannot be null.
    protected override fun bind(statement: SQLiteStatement, entity: SegmentEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.sessionId)
      // Int fields such as sequence, sampleRate, bitrate and syncAttempts are widened to Long
      // because SQLite stores every integer through the 64-bit bind call.
      statement.bindLong(3, entity.sequence.toLong())
      statement.bindLong(4, entity.startedAt)
      statement.bindLong(5, entity.endedAt)
      statement.bindLong(6, entity.durationMs)
      statement.bindLong(7, entity.sizeBytes)
      statement.bindText(8, entity.sha256)
      statement.bindText(9, entity.relativePath)
      statement.bindText(10, entity.codec)
      statement.bindLong(11, entity.sampleRate.toLong())
      statement.bindLong(12, entity.bitrate.toLong())
      statement.bindText(13, entity.syncState)
      val _tmpSyncError: String? = entity.syncError
      if (_tmpSyncError == null) {
        statement.bindNull(14)
      } else {
        statement.bindText(14, _tmpSyncError)
      }
      // Booleans have no SQLite type, so favorite is stored as 1 or 0; the readers turn any
      // non-zero value back into true.
      val _tmp: Int = if (entity.favorite) 1 else 0
      statement.bindLong(15, _tmp.toLong())
      val _tmpLatitude: Double? = entity.latitude
      if (_tmpLatitude == null) {
        statement.bindNull(16)
      } else {
        statement.bindDouble(16, _tmpLatitude)
      }
      val _tmpLongitude: Double? = entity.longitude
      if (_tmpLongitude == null) {
        statement.bindNull(17)
      } else {
        statement.bindDouble(17, _tmpLongitude)
      }
      val _tmpAccuracyMeters: Float? = entity.accuracyMeters
      if (_tmpAccuracyMeters == null) {
        statement.bindNull(18)
      } else {
        // accuracyMeters is a Float widened to Double for binding; readers narrow it back with
        // toFloat, and that round trip returns the same Float value.
        statement.bindDouble(18, _tmpAccuracyMeters.toDouble())
      }
      val _tmpLocationAt: Long? = entity.locationAt
      if (_tmpLocationAt == null) {
        statement.bindNull(19)
      } else {
        statement.bindLong(19, _tmpLocationAt)
      }
      // recovered uses the same 1/0 encoding as favorite.
      val _tmp_1: Int = if (entity.recovered) 1 else 0
      statement.bindLong(20, _tmp_1.toLong())
      statement.bindLong(21, entity.syncAttempts.toLong())
      // syncNextAt is always bound as a number, never NULL, so nextPending's syncNextAt <= ?
      // comparison has a value to test for every inserted row.
      statement.bindLong(22, entity.syncNextAt)
    }
  }

  /**
   * Writes run with read-only false and inside a transaction, so a failed insert leaves nothing
   * behind. A constraint conflict surfaces here as an exception because of the adapter's OR ABORT
   * clause.
   */
  public override suspend fun insertSession(session: SessionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSessionEntity.insert(_connection, session)
  }

  /**
   * Returns the SQLite row id of the new row, not the segment's text id. Because the adapter uses
   * OR IGNORE, a skipped duplicate does not throw; Room reports it with a row id of -1, so callers
   * can test for -1 to learn the row was not written.
   */
  public override suspend fun insertSegment(segment: SegmentEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfSegmentEntity.insertAndReturnId(_connection, segment)
    _result
  }

  /**
   * Emits the full session list, newest startedAt first, and emits again each time the sessions
   * table is written. Only that table is watched, so changes to segments alone do not trigger a
   * new emission.
   */
  public override fun observeSessions(): Flow<List<SessionEntity>> {
    val _sql: String = "SELECT * FROM sessions ORDER BY startedAt DESC"
    return createFlow(__db, false, arrayOf("sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are resolved by name rather than position, so the SELECT * column order does not
        // matter; a missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _result: MutableList<SessionEntity> = mutableListOf()
        // step returns false once rows run out, so an empty table yields an empty list rather than
        // null.
        while (_stmt.step()) {
          val _item: SessionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          // The NULL check must come before getLong, because reading a NULL column as a long would
          // give 0 and turn an open session into one that ended at 0.
          val _tmpEndedAt: Long?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmpEndedAt = null
          } else {
            _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
          }
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          _item = SessionEntity(_tmpId,_tmpStartedAt,_tmpEndedAt,_tmpState)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or a row conversion
        // throws partway through.
        _stmt.close()
      }
    }
  }

  /**
   * Emits every segment, oldest startedAt first, re-querying whenever the segments table changes.
   * The whole table is read each time, so cost grows with the number of stored segments.
   */
  public override fun observeSegments(): Flow<List<SegmentEntity>> {
    val _sql: String = "SELECT * FROM segments ORDER BY startedAt ASC"
    return createFlow(__db, false, arrayOf("segments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relativePath")
        val _columnIndexOfCodec: Int = getColumnIndexOrThrow(_stmt, "codec")
        val _columnIndexOfSampleRate: Int = getColumnIndexOrThrow(_stmt, "sampleRate")
        val _columnIndexOfBitrate: Int = getColumnIndexOrThrow(_stmt, "bitrate")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "syncError")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "accuracyMeters")
        val _columnIndexOfLocationAt: Int = getColumnIndexOrThrow(_stmt, "locationAt")
        val _columnIndexOfRecovered: Int = getColumnIndexOrThrow(_stmt, "recovered")
        val _columnIndexOfSyncAttempts: Int = getColumnIndexOrThrow(_stmt, "syncAttempts")
        val _columnIndexOfSyncNextAt: Int = getColumnIndexOrThrow(_stmt, "syncNextAt")
        val _result: MutableList<SegmentEntity> = mutableListOf()
        // Each row is rebuilt field by field in the entity constructor's argument order; the order
        // passed to SegmentEntity must match its parameter list, not the column order.
        while (_stmt.step()) {
          val _item: SegmentEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpSequence: Int
          // Integer columns come back as Long and are narrowed with toInt to fit the entity's Int
          // fields.
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence).toInt()
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpEndedAt: Long
          _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpCodec: String
          _tmpCodec = _stmt.getText(_columnIndexOfCodec)
          val _tmpSampleRate: Int
          _tmpSampleRate = _stmt.getLong(_columnIndexOfSampleRate).toInt()
          val _tmpBitrate: Int
          _tmpBitrate = _stmt.getLong(_columnIndexOfBitrate).toInt()
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          // Each nullable column is tested with isNull first so an absent value becomes Kotlin
          // null instead of an empty string or 0.
          val _tmpSyncError: String?
          if (_stmt.isNull(_columnIndexOfSyncError)) {
            _tmpSyncError = null
          } else {
            _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
          }
          val _tmpFavorite: Boolean
          val _tmp: Int
          // The stored flag is read as a number and compared with 0, so 1 gives true, 0 gives
          // false, and any other non-zero value such as 2 also gives true.
          _tmp = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp != 0
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpAccuracyMeters: Float?
          if (_stmt.isNull(_columnIndexOfAccuracyMeters)) {
            _tmpAccuracyMeters = null
          } else {
            // Read as Double and narrowed to Float to match the entity field type.
            _tmpAccuracyMeters = _stmt.getDouble(_columnIndexOfAccuracyMeters).toFloat()
          }
          val _tmpLocationAt: Long?
          if (_stmt.isNull(_columnIndexOfLocationAt)) {
            _tmpLocationAt = null
          } else {
            _tmpLocationAt = _stmt.getLong(_columnIndexOfLocationAt)
          }
          val _tmpRecovered: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfRecovered).toInt()
          _tmpRecovered = _tmp_1 != 0
          val _tmpSyncAttempts: Int
          _tmpSyncAttempts = _stmt.getLong(_columnIndexOfSyncAttempts).toInt()
          val _tmpSyncNextAt: Long
          _tmpSyncNextAt = _stmt.getLong(_columnIndexOfSyncNextAt)
          _item = SegmentEntity(_tmpId,_tmpSessionId,_tmpSequence,_tmpStartedAt,_tmpEndedAt,_tmpDurationMs,_tmpSizeBytes,_tmpSha256,_tmpRelativePath,_tmpCodec,_tmpSampleRate,_tmpBitrate,_tmpSyncState,_tmpSyncError,_tmpFavorite,_tmpLatitude,_tmpLongitude,_tmpAccuracyMeters,_tmpLocationAt,_tmpRecovered,_tmpSyncAttempts,_tmpSyncNextAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the total sizeBytes across all segments, updating whenever the segments table changes.
   * SUM over no rows yields NULL, which COALESCE turns into 0; for example, segments of 1000 and
   * 2500 bytes emit 3500, and an empty table emits 0.
   */
  public override fun observeUsed(): Flow<Long> {
    val _sql: String = "SELECT COALESCE(SUM(sizeBytes), 0) FROM segments"
    return createFlow(__db, false, arrayOf("segments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        // An aggregate query always returns exactly one row, so the else branch producing 0L is
        // only a fallback.
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts segments still in the sync queue: rows in PENDING, ERROR or SYNCING. LOCAL rows and
   * rows in any other state are not counted; for example, rows in states PENDING, ERROR and LOCAL
   * emit 2.
   */
  public override fun observeOutstanding(): Flow<Int> {
    val _sql: String =
        "SELECT COUNT(*) FROM segments WHERE syncState = 'PENDING' OR syncState = 'ERROR' OR syncState = 'SYNCING'"
    return createFlow(__db, false, arrayOf("segments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // COUNT(*) comes back as Long and is narrowed to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one session's segments sorted by sequence ascending. It runs read-only and outside a
   * transaction, and an unknown or empty session gives an empty list.
   */
  public override suspend fun segmentsOf(sessionId: String): List<SegmentEntity> {
    val _sql: String = "SELECT * FROM segments WHERE sessionId = ? ORDER BY sequence ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // There is a single placeholder, so the index stays at 1; the sessionId is bound before
      // stepping because step executes the query with whatever is bound at that point.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, sessionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relativePath")
        val _columnIndexOfCodec: Int = getColumnIndexOrThrow(_stmt, "codec")
        val _columnIndexOfSampleRate: Int = getColumnIndexOrThrow(_stmt, "sampleRate")
        val _columnIndexOfBitrate: Int = getColumnIndexOrThrow(_stmt, "bitrate")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "syncError")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "accuracyMeters")
        val _columnIndexOfLocationAt: Int = getColumnIndexOrThrow(_stmt, "locationAt")
        val _columnIndexOfRecovered: Int = getColumnIndexOrThrow(_stmt, "recovered")
        val _columnIndexOfSyncAttempts: Int = getColumnIndexOrThrow(_stmt, "syncAttempts")
        val _columnIndexOfSyncNextAt: Int = getColumnIndexOrThrow(_stmt, "syncNextAt")
        val _result: MutableList<SegmentEntity> = mutableListOf()
        // Rows arrive already ordered by sequence, and appending them preserves that order in the
        // returned list.
        while (_stmt.step()) {
          val _item: SegmentEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpSequence: Int
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence).toInt()
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpEndedAt: Long
          _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpCodec: String
          _tmpCodec = _stmt.getText(_columnIndexOfCodec)
          val _tmpSampleRate: Int
          _tmpSampleRate = _stmt.getLong(_columnIndexOfSampleRate).toInt()
          val _tmpBitrate: Int
          _tmpBitrate = _stmt.getLong(_columnIndexOfBitrate).toInt()
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpSyncError: String?
          if (_stmt.isNull(_columnIndexOfSyncError)) {
            _tmpSyncError = null
          } else {
            _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
          }
          val _tmpFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp != 0
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpAccuracyMeters: Float?
          if (_stmt.isNull(_columnIndexOfAccuracyMeters)) {
            _tmpAccuracyMeters = null
          } else {
            _tmpAccuracyMeters = _stmt.getDouble(_columnIndexOfAccuracyMeters).toFloat()
          }
          val _tmpLocationAt: Long?
          if (_stmt.isNull(_columnIndexOfLocationAt)) {
            _tmpLocationAt = null
          } else {
            _tmpLocationAt = _stmt.getLong(_columnIndexOfLocationAt)
          }
          val _tmpRecovered: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfRecovered).toInt()
          _tmpRecovered = _tmp_1 != 0
          val _tmpSyncAttempts: Int
          _tmpSyncAttempts = _stmt.getLong(_columnIndexOfSyncAttempts).toInt()
          val _tmpSyncNextAt: Long
          _tmpSyncNextAt = _stmt.getLong(_columnIndexOfSyncNextAt)
          _item = SegmentEntity(_tmpId,_tmpSessionId,_tmpSequence,_tmpStartedAt,_tmpEndedAt,_tmpDurationMs,_tmpSizeBytes,_tmpSha256,_tmpRelativePath,_tmpCodec,_tmpSampleRate,_tmpBitrate,_tmpSyncState,_tmpSyncError,_tmpFavorite,_tmpLatitude,_tmpLongitude,_tmpAccuracyMeters,_tmpLocationAt,_tmpRecovered,_tmpSyncAttempts,_tmpSyncNextAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every segment with no ORDER BY, so SQLite decides the row order; callers that need an
   * order must sort the result themselves.
   */
  public override suspend fun allSegments(): List<SegmentEntity> {
    val _sql: String = "SELECT * FROM segments"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relativePath")
        val _columnIndexOfCodec: Int = getColumnIndexOrThrow(_stmt, "codec")
        val _columnIndexOfSampleRate: Int = getColumnIndexOrThrow(_stmt, "sampleRate")
        val _columnIndexOfBitrate: Int = getColumnIndexOrThrow(_stmt, "bitrate")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "syncError")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "accuracyMeters")
        val _columnIndexOfLocationAt: Int = getColumnIndexOrThrow(_stmt, "locationAt")
        val _columnIndexOfRecovered: Int = getColumnIndexOrThrow(_stmt, "recovered")
        val _columnIndexOfSyncAttempts: Int = getColumnIndexOrThrow(_stmt, "syncAttempts")
        val _columnIndexOfSyncNextAt: Int = getColumnIndexOrThrow(_stmt, "syncNextAt")
        val _result: MutableList<SegmentEntity> = mutableListOf()
        // The row mapping is identical to observeSegments; only the query and its read-only,
        // non-transactional suspend execution differ.
        while (_stmt.step()) {
          val _item: SegmentEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpSequence: Int
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence).toInt()
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpEndedAt: Long
          _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpCodec: String
          _tmpCodec = _stmt.getText(_columnIndexOfCodec)
          val _tmpSampleRate: Int
          _tmpSampleRate = _stmt.getLong(_columnIndexOfSampleRate).toInt()
          val _tmpBitrate: Int
          _tmpBitrate = _stmt.getLong(_columnIndexOfBitrate).toInt()
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpSyncError: String?
          if (_stmt.isNull(_columnIndexOfSyncError)) {
            _tmpSyncError = null
          } else {
            _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
          }
          val _tmpFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp != 0
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpAccuracyMeters: Float?
          if (_stmt.isNull(_columnIndexOfAccuracyMeters)) {
            _tmpAccuracyMeters = null
          } else {
            _tmpAccuracyMeters = _stmt.getDouble(_columnIndexOfAccuracyMeters).toFloat()
          }
          val _tmpLocationAt: Long?
          if (_stmt.isNull(_columnIndexOfLocationAt)) {
            _tmpLocationAt = null
          } else {
            _tmpLocationAt = _stmt.getLong(_columnIndexOfLocationAt)
          }
          val _tmpRecovered: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfRecovered).toInt()
          _tmpRecovered = _tmp_1 != 0
          val _tmpSyncAttempts: Int
          _tmpSyncAttempts = _stmt.getLong(_columnIndexOfSyncAttempts).toInt()
          val _tmpSyncNextAt: Long
          _tmpSyncNextAt = _stmt.getLong(_columnIndexOfSyncNextAt)
          _item = SegmentEntity(_tmpId,_tmpSessionId,_tmpSequence,_tmpStartedAt,_tmpEndedAt,_tmpDurationMs,_tmpSizeBytes,_tmpSha256,_tmpRelativePath,_tmpCodec,_tmpSampleRate,_tmpBitrate,_tmpSyncState,_tmpSyncError,_tmpFavorite,_tmpLatitude,_tmpLongitude,_tmpAccuracyMeters,_tmpLocationAt,_tmpRecovered,_tmpSyncAttempts,_tmpSyncNextAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one segment by id and steps at most once, so it returns the first matching row or
   * null when none matches.
   */
  public override suspend fun segment(id: String): SegmentEntity? {
    val _sql: String = "SELECT * FROM segments WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relativePath")
        val _columnIndexOfCodec: Int = getColumnIndexOrThrow(_stmt, "codec")
        val _columnIndexOfSampleRate: Int = getColumnIndexOrThrow(_stmt, "sampleRate")
        val _columnIndexOfBitrate: Int = getColumnIndexOrThrow(_stmt, "bitrate")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "syncError")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "accuracyMeters")
        val _columnIndexOfLocationAt: Int = getColumnIndexOrThrow(_stmt, "locationAt")
        val _columnIndexOfRecovered: Int = getColumnIndexOrThrow(_stmt, "recovered")
        val _columnIndexOfSyncAttempts: Int = getColumnIndexOrThrow(_stmt, "syncAttempts")
        val _columnIndexOfSyncNextAt: Int = getColumnIndexOrThrow(_stmt, "syncNextAt")
        // The nullable result is assigned on both branches, so a missing row gives null instead of
        // throwing.
        val _result: SegmentEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpSequence: Int
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence).toInt()
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpEndedAt: Long
          _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpCodec: String
          _tmpCodec = _stmt.getText(_columnIndexOfCodec)
          val _tmpSampleRate: Int
          _tmpSampleRate = _stmt.getLong(_columnIndexOfSampleRate).toInt()
          val _tmpBitrate: Int
          _tmpBitrate = _stmt.getLong(_columnIndexOfBitrate).toInt()
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpSyncError: String?
          if (_stmt.isNull(_columnIndexOfSyncError)) {
            _tmpSyncError = null
          } else {
            _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
          }
          val _tmpFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp != 0
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpAccuracyMeters: Float?
          if (_stmt.isNull(_columnIndexOfAccuracyMeters)) {
            _tmpAccuracyMeters = null
          } else {
            _tmpAccuracyMeters = _stmt.getDouble(_columnIndexOfAccuracyMeters).toFloat()
          }
          val _tmpLocationAt: Long?
          if (_stmt.isNull(_columnIndexOfLocationAt)) {
            _tmpLocationAt = null
          } else {
            _tmpLocationAt = _stmt.getLong(_columnIndexOfLocationAt)
          }
          val _tmpRecovered: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfRecovered).toInt()
          _tmpRecovered = _tmp_1 != 0
          val _tmpSyncAttempts: Int
          _tmpSyncAttempts = _stmt.getLong(_columnIndexOfSyncAttempts).toInt()
          val _tmpSyncNextAt: Long
          _tmpSyncNextAt = _stmt.getLong(_columnIndexOfSyncNextAt)
          _result = SegmentEntity(_tmpId,_tmpSessionId,_tmpSequence,_tmpStartedAt,_tmpEndedAt,_tmpDurationMs,_tmpSizeBytes,_tmpSha256,_tmpRelativePath,_tmpCodec,_tmpSampleRate,_tmpBitrate,_tmpSyncState,_tmpSyncError,_tmpFavorite,_tmpLatitude,_tmpLongitude,_tmpAccuracyMeters,_tmpLocationAt,_tmpRecovered,_tmpSyncAttempts,_tmpSyncNextAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the highest sequence number in a session, or 0 when it has no segments because
   * COALESCE replaces the NULL that MAX gives over no rows. For example, sequences 1, 2 and 5
   * return 5. A session with no segments and a session whose largest sequence is 0 both return 0.
   */
  public override suspend fun maxSequence(sessionId: String): Int {
    val _sql: String = "SELECT COALESCE(MAX(sequence), 0) FROM segments WHERE sessionId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, sessionId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches a session by id, giving null when no row matches; endedAt comes back null when the
   * stored column is NULL.
   */
  public override suspend fun session(id: String): SessionEntity? {
    val _sql: String = "SELECT * FROM sessions WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _result: SessionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpEndedAt: Long?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmpEndedAt = null
          } else {
            _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
          }
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          _result = SessionEntity(_tmpId,_tmpStartedAt,_tmpEndedAt,_tmpState)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns all sessions whose state is exactly the text ACTIVE, in no guaranteed order. The match
   * is a case-sensitive literal comparison, so any other spelling of the state is not returned.
   */
  public override suspend fun activeSessions(): List<SessionEntity> {
    val _sql: String = "SELECT * FROM sessions WHERE state = 'ACTIVE'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _result: MutableList<SessionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SessionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpEndedAt: Long?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmpEndedAt = null
          } else {
            _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
          }
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          _item = SessionEntity(_tmpId,_tmpStartedAt,_tmpEndedAt,_tmpState)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Picks the single PENDING segment that is due, meaning its syncNextAt is at or before now, with
   * the oldest startedAt first. For example, with now = 1000, rows with syncNextAt 0 and 900
   * qualify and 1500 does not, and the earlier startedAt of the two qualifying rows wins. now must
   * use the same unit as the stored syncNextAt values. ERROR, SYNCING and LOCAL rows are never
   * returned.
   */
  public override suspend fun nextPending(now: Long): SegmentEntity? {
    val _sql: String =
        "SELECT * FROM segments WHERE syncState = 'PENDING' AND syncNextAt <= ? ORDER BY startedAt ASC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // now is bound as the only parameter, replacing the ? in syncNextAt <= ?.
        _stmt.bindLong(_argIndex, now)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relativePath")
        val _columnIndexOfCodec: Int = getColumnIndexOrThrow(_stmt, "codec")
        val _columnIndexOfSampleRate: Int = getColumnIndexOrThrow(_stmt, "sampleRate")
        val _columnIndexOfBitrate: Int = getColumnIndexOrThrow(_stmt, "bitrate")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "syncError")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "accuracyMeters")
        val _columnIndexOfLocationAt: Int = getColumnIndexOrThrow(_stmt, "locationAt")
        val _columnIndexOfRecovered: Int = getColumnIndexOrThrow(_stmt, "recovered")
        val _columnIndexOfSyncAttempts: Int = getColumnIndexOrThrow(_stmt, "syncAttempts")
        val _columnIndexOfSyncNextAt: Int = getColumnIndexOrThrow(_stmt, "syncNextAt")
        // LIMIT 1 means at most one row exists, so a single step either fills the result or leaves
        // null when nothing is due.
        val _result: SegmentEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpSequence: Int
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence).toInt()
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpEndedAt: Long
          _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpCodec: String
          _tmpCodec = _stmt.getText(_columnIndexOfCodec)
          val _tmpSampleRate: Int
          _tmpSampleRate = _stmt.getLong(_columnIndexOfSampleRate).toInt()
          val _tmpBitrate: Int
          _tmpBitrate = _stmt.getLong(_columnIndexOfBitrate).toInt()
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpSyncError: String?
          if (_stmt.isNull(_columnIndexOfSyncError)) {
            _tmpSyncError = null
          } else {
            _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
          }
          val _tmpFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp != 0
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpAccuracyMeters: Float?
          if (_stmt.isNull(_columnIndexOfAccuracyMeters)) {
            _tmpAccuracyMeters = null
          } else {
            _tmpAccuracyMeters = _stmt.getDouble(_columnIndexOfAccuracyMeters).toFloat()
          }
          val _tmpLocationAt: Long?
          if (_stmt.isNull(_columnIndexOfLocationAt)) {
            _tmpLocationAt = null
          } else {
            _tmpLocationAt = _stmt.getLong(_columnIndexOfLocationAt)
          }
          val _tmpRecovered: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfRecovered).toInt()
          _tmpRecovered = _tmp_1 != 0
          val _tmpSyncAttempts: Int
          _tmpSyncAttempts = _stmt.getLong(_columnIndexOfSyncAttempts).toInt()
          val _tmpSyncNextAt: Long
          _tmpSyncNextAt = _stmt.getLong(_columnIndexOfSyncNextAt)
          _result = SegmentEntity(_tmpId,_tmpSessionId,_tmpSequence,_tmpStartedAt,_tmpEndedAt,_tmpDurationMs,_tmpSizeBytes,_tmpSha256,_tmpRelativePath,_tmpCodec,_tmpSampleRate,_tmpBitrate,_tmpSyncState,_tmpSyncError,_tmpFavorite,_tmpLatitude,_tmpLongitude,_tmpAccuracyMeters,_tmpLocationAt,_tmpRecovered,_tmpSyncAttempts,_tmpSyncNextAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the segments of one session; an unknown session gives 0.
   */
  public override suspend fun countSegments(sessionId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM segments WHERE sessionId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, sessionId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets a session's endedAt and state in one statement. An id with no row updates nothing and
   * does not raise an error.
   */
  public override suspend fun updateSession(
    id: String,
    endedAt: Long?,
    state: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE sessions SET endedAt = ?, state = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      // Passing null for endedAt writes SQL NULL, which clears any end time already stored.
      if (endedAt == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, endedAt)
      }
      // Parameters are bound in the order the placeholders appear: endedAt, then state, then the
      // id in the WHERE clause.
      _argIndex = 2
      _stmt.bindText(_argIndex, state)
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      // A single step runs the UPDATE; there are no result rows to read.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets the favorite flag on every segment of the session; the sessions row itself has no
   * favorite column here. The Boolean is encoded as 1 or 0, matching the insert adapter.
   */
  public override suspend fun favoriteSession(sessionId: String, favorite: Boolean): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE segments SET favorite = ? WHERE sessionId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    val _tmp: Int = if (favorite) 1 else 0
    val favoriteValue: Int = _tmp
    try {
      _stmt.bindLong(_argIndex, favoriteValue.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, sessionId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Overwrites a segment's syncState, syncError and syncAttempts together. syncNextAt is left as
   * it was; within this class only the insert and resetErrors write that column.
   */
  public override suspend fun updateSync(
    id: String,
    state: String,
    error: String?,
    attempts: Int,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE segments SET syncState = ?, syncError = ?, syncAttempts = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, state)
      _argIndex = 2
      // A null error is stored as NULL, so passing null clears a message left by an earlier
      // failure or by notePending.
      if (error == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, error)
      }
      _argIndex = 3
      // attempts is stored exactly as passed; this statement does not increment it, so the caller
      // supplies the new count.
      _stmt.bindLong(_argIndex, attempts.toLong())
      _argIndex = 4
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sends every ERROR segment back to the queue: state PENDING, attempts 0, message cleared and
   * syncNextAt 0. With syncNextAt at 0, these rows satisfy nextPending's due check for any now of
   * 0 or more.
   */
  public override suspend fun resetErrors(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE segments SET syncState = 'PENDING', syncAttempts = 0, syncError = NULL, syncNextAt = 0 WHERE syncState = 'ERROR'"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Turns rows left in SYNCING back into PENDING and clears their message. Unlike resetErrors it
   * keeps syncAttempts and syncNextAt, so a row becomes eligible for nextPending again only once
   * its stored syncNextAt is at or before now.
   */
  public override suspend fun resetSyncing(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE segments SET syncState = 'PENDING', syncError = NULL WHERE syncState = 'SYNCING'"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Moves every LOCAL segment into the sync queue as PENDING with attempts reset to 0 and the
   * message cleared. syncNextAt is not touched, so each row becomes due according to the value it
   * already holds.
   */
  public override suspend fun promoteLocal(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE segments SET syncState = 'PENDING', syncError = NULL, syncAttempts = 0 WHERE syncState = 'LOCAL'"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Writes the same message into syncError on every PENDING row without changing their state. The
   * message stays until updateSync, resetSyncing or promoteLocal overwrites that column for the
   * row.
   */
  public override suspend fun notePending(message: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE segments SET syncError = ? WHERE syncState = 'PENDING'"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      // Only the message is bound; the state filter is a literal in the SQL, so every PENDING row
      // receives the message.
      _stmt.bindText(_argIndex, message)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes one segment row by id. Only the database row is removed; this method does nothing with
   * the path stored in relativePath.
   */
  public override suspend fun deleteSegment(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM segments WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes one session row by id. The statement touches only the sessions table; this method
   * issues no DELETE against segments, so a session's segments are removed with deleteSegment when
   * they must go.
   */
  public override suspend fun deleteSession(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM sessions WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reports no type converters because every entity field maps directly to a SQLite type; Booleans
   * are converted to 1 or 0 by hand in the bind and read code.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
