/*
 * Builds the app's shared objects once; field order matters, because the repository is constructed
 * from the settings, the database's DAO and the crypto declared above it.
 */
package cl.fendadex.rec.data

import androidx.room.Room
import cl.fendadex.rec.RecApp
import cl.fendadex.rec.audio.CaptureBus
import cl.fendadex.rec.location.LocationCapture

/** Dependencias de la app, creadas una vez en [RecApp.onCreate]. */
class AppGraph(app: RecApp) {
    val settings = SettingsRepository(app)
    val database: RecDatabase = Room.databaseBuilder(app, RecDatabase::class.java, "rec.db").build()
    val bus = CaptureBus()
    val location = LocationCapture(app)
    val crypto = LocalCrypto(app)
    val repository = RecordingRepository(app, settings, database.dao(), crypto)
}
