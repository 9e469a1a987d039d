package cl.fendadex.rec.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/** Almacén simple de ajustes de usuario (DataStore Preferences). */
val Context.settingsDataStore by preferencesDataStore(name = "rec_settings")
