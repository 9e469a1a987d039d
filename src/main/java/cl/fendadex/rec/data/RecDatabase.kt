package cl.fendadex.rec.data

import androidx.room.RoomDatabase

/**
 * Base de datos de sesiones y segmentos. Room encuentra [RecDatabase_Impl] por su nombre al
 * construirla con Room.databaseBuilder.
 */
abstract class RecDatabase : RoomDatabase() {
    abstract fun dao(): RecDao
}
