/*
 * Defines the concrete Room database for the sessions and segments tables. An open delegate
 * creates the schema and turns on foreign keys whenever a connection opens. On validation it
 * compares each live table against the expected columns, foreign keys and indices, and stops at
 * the first mismatch with an expected/found report. The invalidation tracker and clearAllTables
 * name the same two tables, and dao() hands out one RecDao_Impl built on first use. No
 * auto-migration specs or auto-migrations are registered.
 */
package cl.fendadex.rec.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:property-naming")
public class RecDatabase_Impl : RecDatabase() {
    /**
     * Created once per database instance on first access, so every dao() call returns the same
     * RecDao_Impl bound to this database.
     */
    private val _recDao: Lazy<RecDao> =
        lazy {
            RecDao_Impl(this)
        }

    protected override fun createOpenDelegate(): RoomOpenDelegate {
        // Version 1 and the first hash must agree with the hash that createAllTables writes into
        // room_master_table, because Room compares the stored hash with this one on open to detect
        // a schema change.
        val _openDelegate =
            object : RoomOpenDelegate(1, "2e05c4f4ae8ee7c1d43bfc03482d283b", "2ff4b35694884d890594143c481fa3eb") {
                override fun createAllTables(connection: SQLiteConnection) {
                    // endedAt is the only nullable column in sessions, and id is the sole primary
                    // key column.
                    connection.execSQL("CREATE TABLE IF NOT EXISTS `sessions` (`id` TEXT NOT NULL, `startedAt` INTEGER NOT NULL, `endedAt` INTEGER, `state` TEXT NOT NULL, PRIMARY KEY(`id`))")
                    // sessionId references sessions.id with ON DELETE CASCADE, so deleting a
                    // session also deletes its segments, but only on connections where onOpen has
                    // enabled foreign keys. syncError, latitude, longitude, accuracyMeters and
                    // locationAt are the only nullable columns here.
                    connection.execSQL("CREATE TABLE IF NOT EXISTS `segments` (`id` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `sequence` INTEGER NOT NULL, `startedAt` INTEGER NOT NULL, `endedAt` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `sizeBytes` INTEGER NOT NULL, `sha256` TEXT NOT NULL, `relativePath` TEXT NOT NULL, `codec` TEXT NOT NULL, `sampleRate` INTEGER NOT NULL, `bitrate` INTEGER NOT NULL, `syncState` TEXT NOT NULL, `syncError` TEXT, `favorite` INTEGER NOT NULL, `latitude` REAL, `longitude` REAL, `accuracyMeters` REAL, `locationAt` INTEGER, `recovered` INTEGER NOT NULL, `syncAttempts` INTEGER NOT NULL, `syncNextAt` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`sessionId`) REFERENCES `sessions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
                    // These three non-unique index names and columns are repeated in
                    // onValidateSchema; changing one here without changing it there makes
                    // validation fail.
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_segments_sessionId` ON `segments` (`sessionId`)")
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_segments_syncState` ON `segments` (`syncState`)")
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_segments_startedAt` ON `segments` (`startedAt`)")
                    // The fixed id 42 with INSERT OR REPLACE keeps a single row, so the stored
                    // identity hash is overwritten rather than duplicated.
                    connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                    connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2e05c4f4ae8ee7c1d43bfc03482d283b')")
                }

                // Only the two data tables are dropped; SQLite removes each table's indexes along
                // with it, and room_master_table is left in place.
                override fun dropAllTables(connection: SQLiteConnection) {
                    connection.execSQL("DROP TABLE IF EXISTS `sessions`")
                    connection.execSQL("DROP TABLE IF EXISTS `segments`")
                }

                override fun onCreate(connection: SQLiteConnection) {}

                override fun onOpen(connection: SQLiteConnection) {
                    connection.execSQL("PRAGMA foreign_keys = ON")
                    internalInitInvalidationTracker(connection)
                }

                override fun onPreMigrate(connection: SQLiteConnection) {
                    // This schema declares no FTS tables, but any FTS sync triggers are still
                    // cleared before a migration starts.
                    dropFtsSyncTriggers(connection)
                }

                override fun onPostMigrate(connection: SQLiteConnection) {}

                // Builds the expected TableInfo for each table, reads the live one with read(),
                // and compares them. It returns at the first mismatch, so segments is not checked
                // when sessions already differs.
                override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                    val _columnsSessions = mutableMapOf<String, TableInfo.Column>()
                    // The arguments are name, SQL type, notNull, primary key position (1 means
                    // first key column, 0 means not part of the key), default value (none), and
                    // origin.
                    _columnsSessions.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsSessions.put("startedAt", TableInfo.Column("startedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsSessions.put("endedAt", TableInfo.Column("endedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsSessions.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    val _foreignKeysSessions = mutableSetOf<TableInfo.ForeignKey>()
                    val _indicesSessions = mutableSetOf<TableInfo.Index>()
                    val _infoSessions = TableInfo("sessions", _columnsSessions, _foreignKeysSessions, _indicesSessions)
                    val _existingSessions = read(connection, "sessions")
                    // The comparison covers columns, foreign keys and indices. A mismatch returns
                    // false with a message listing the expected table and then the found one, and
                    // Room then refuses to open the database.
                    if (!_infoSessions.equals(_existingSessions)) {
                        return RoomOpenDelegate.ValidationResult(
                            false,
                            """
                            |sessions(cl.fendadex.rec.data.SessionEntity).
                            | Expected:
                            |""".trimMargin() + _infoSessions + "\n" +
                                " Found:\n" + _existingSessions,
                        )
                    }
                    val _columnsSegments = mutableMapOf<String, TableInfo.Column>()
                    _columnsSegments.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsSegments.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsSegments.put("sequence", TableInfo.Column("sequence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsSegments.put("startedAt", TableInfo.Column("startedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsSegments.put("endedAt", TableInfo.Column("endedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsSegments.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsSegments.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsSegments.put("sha256", TableInfo.Column("sha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsSegments.put("relativePath", TableInfo.Column("relativePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsSegments.put("codec", TableInfo.Column("codec", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsSegments.put("sampleRate", TableInfo.Column("sampleRate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsSegments.put("bitrate", TableInfo.Column("bitrate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsSegments.put("syncState", TableInfo.Column("syncState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsSegments.put("syncError", TableInfo.Column("syncError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsSegments.put("favorite", TableInfo.Column("favorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsSegments.put("latitude", TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsSegments.put("longitude", TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsSegments.put("accuracyMeters", TableInfo.Column("accuracyMeters", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsSegments.put("locationAt", TableInfo.Column("locationAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsSegments.put("recovered", TableInfo.Column("recovered", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsSegments.put("syncAttempts", TableInfo.Column("syncAttempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsSegments.put("syncNextAt", TableInfo.Column("syncNextAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    val _foreignKeysSegments = mutableSetOf<TableInfo.ForeignKey>()
                    // The arguments are referenced table, onDelete CASCADE, onUpdate NO ACTION,
                    // local columns, and referenced columns. They must match the FOREIGN KEY
                    // clause in createAllTables exactly.
                    _foreignKeysSegments.add(TableInfo.ForeignKey("sessions", "CASCADE", "NO ACTION", listOf("sessionId"), listOf("id")))
                    val _indicesSegments = mutableSetOf<TableInfo.Index>()
                    // The arguments are index name, unique = false, columns, and sort orders, with
                    // ASC given for each column.
                    _indicesSegments.add(TableInfo.Index("index_segments_sessionId", false, listOf("sessionId"), listOf("ASC")))
                    _indicesSegments.add(TableInfo.Index("index_segments_syncState", false, listOf("syncState"), listOf("ASC")))
                    _indicesSegments.add(TableInfo.Index("index_segments_startedAt", false, listOf("startedAt"), listOf("ASC")))
                    val _infoSegments = TableInfo("segments", _columnsSegments, _foreignKeysSegments, _indicesSegments)
                    val _existingSegments = read(connection, "segments")
                    if (!_infoSegments.equals(_existingSegments)) {
                        return RoomOpenDelegate.ValidationResult(
                            false,
                            """
                            |segments(cl.fendadex.rec.data.SegmentEntity).
                            | Expected:
                            |""".trimMargin() + _infoSegments + "\n" +
                                " Found:\n" + _existingSegments,
                        )
                    }
                    // Reached only when both sessions and segments match their expected shape.
                    return RoomOpenDelegate.ValidationResult(true, null)
                }
            }
        return _openDelegate
    }

    protected override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap = mutableMapOf<String, String>()
        val _viewTables = mutableMapOf<String, Set<String>>()
        // There are no FTS shadow tables and no views to map, so only writes to sessions or
        // segments notify observers of those tables.
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "sessions", "segments")
    }

    public override fun clearAllTables() {
        // The true flag tells Room the schema has foreign keys, which the segments-to-sessions
        // reference makes the case, while the rows of both named tables are deleted.
        super.performClear(true, "sessions", "segments")
    }

    protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap = mutableMapOf<KClass<*>, List<KClass<*>>>()
        // RecDao is mapped to the converter classes that RecDao_Impl reports, so Room can check
        // that the builder supplies them.
        _typeConvertersMap.put(RecDao::class, RecDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    /**
     * No auto-migration spec classes are declared, so this returns an empty set.
     */
    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet = mutableSetOf<KClass<out AutoMigrationSpec>>()
        return _autoMigrationSpecsSet
    }

    /**
     * Returns an empty list, so no migration between versions is supplied here.
     */
    public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        val _autoMigrations = mutableListOf<Migration>()
        return _autoMigrations
    }

    /**
     * Reading the lazy value builds RecDao_Impl on the first call only.
     */
    public override fun dao(): RecDao = _recDao.value
}
