/*
 * Keeps the app's user settings in the "settings" Preferences DataStore and turns each stored
 * snapshot into a `UserSettings`, clamping or defaulting every field. On construction, a coroutine
 * on the application scope first writes a random device id if none is stored, then keeps a local
 * copy updated from every snapshot. Callers can observe `flow`, read the latest copy with
 * `current()`, or suspend on `awaitReady()` until a device id is known. Writes go through `update`
 * and `acceptConsent` and reach readers on the next emission.
 */
package cl.fendadex.rec.data

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import cl.fendadex.rec.RecApp
import cl.fendadex.rec.core.model.AudioCodec
import cl.fendadex.rec.core.model.AudioQuality
import cl.fendadex.rec.core.model.CaptureProfile
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Property delegate that creates a single DataStore per process for the file name "settings",
 * shared by every `SettingsRepository` instance.
 */
val Context.settingsDataStore by preferencesDataStore("settings")

/**
 * Preferencias persistidas en DataStore, expuestas como un [Flow] de [UserSettings].
 */
class SettingsRepository(context: Context) {

    object Keys {
        val sensitivity = intPreferencesKey("sensitivity")
        val silenceMs = intPreferencesKey("silence_ms")
        val quality = stringPreferencesKey("quality")
        val codec = stringPreferencesKey("codec")
        val storagePreset = stringPreferencesKey("storage_preset")
        val customMb = intPreferencesKey("custom_mb")
        val retention = intPreferencesKey("retention_days")
        val location = booleanPreferencesKey("location")
        val sync = booleanPreferencesKey("sync")
        val mobile = booleanPreferencesKey("sync_mobile")
        val charging = booleanPreferencesKey("sync_charging")
        val consent = booleanPreferencesKey("consent")
        val deviceId = stringPreferencesKey("device_id")
        val apiBase = stringPreferencesKey("api_base")
    }

    // The application context must be a `RecApp`, otherwise this cast throws when the repository
    // is built.
    private val app = context.applicationContext as RecApp
    private val store = context.settingsDataStore

    // Completed once, when the first snapshot with a non-blank device id arrives, so `awaitReady`
    // waiters resume at that point.
    private val ready = CompletableDeferred<Unit>()

    // Volatile so `current()` on any thread sees the latest assignment from the collector; until
    // the first snapshot it holds `UserSettings()` defaults.
    @Volatile
    private var latest: UserSettings = UserSettings()

    suspend fun awaitReady() {
        ready.await()
    }

    // Consecutive snapshots that map to equal settings are dropped, so collectors only see real
    // changes.
    val flow: Flow<UserSettings> = store.data.map(::map).distinctUntilChanged()

    init {
        // Asegura un identificador de dispositivo y mantiene la copia local al día.
        app.applicationScope.launch {
            // Runs before collecting, so the first snapshot read normally already has a device id
            // and completes `ready`.
            store.edit { p ->
                if (p[Keys.deviceId].isNullOrBlank()) {
                    p[Keys.deviceId] = UUID.randomUUID().toString()
                }
            }
            // This collect never returns while the store is active, keeping `latest` current for
            // the scope's lifetime.
            store.data.collect { prefs ->
                latest = map(prefs)
                if (latest.deviceId.isNotBlank() && !ready.isCompleted) {
                    ready.complete(Unit)
                }
            }
        }
    }

    /** Valores actuales de forma síncrona (último valor leído del almacén). */
    fun current(): UserSettings = latest

    // Writes keys without validation; out-of-range values are clamped only when read back through
    // `map`.
    suspend fun update(block: (MutablePreferences) -> Unit) {
        store.edit(block)
    }

    /** Marca el consentimiento como aceptado. */
    suspend fun acceptConsent() = store.edit { it[Keys.consent] = true }

    // Unknown enum names fall back through `runCatching`, e.g. a stored quality "FOO" makes
    // `valueOf` throw and yields MEDIUM. Out-of-range numbers are clamped, e.g. a stored
    // sensitivity 7 becomes 3 and silence 200 ms becomes 500.
    private fun map(p: Preferences): UserSettings {
        val qualityName = p[Keys.quality] ?: AudioQuality.MEDIUM.name
        val codecName   = p[Keys.codec] ?: AudioCodec.OPUS.name

        return UserSettings(
            sensitivity   = (p[Keys.sensitivity] ?: 2).coerceIn(0, 3),
            silenceMs     = (p[Keys.silenceMs] ?: CaptureProfile.SILENCE_DEFAULT_MS).coerceIn(500, 15_000),
            quality       = runCatching { AudioQuality.valueOf(qualityName) }.getOrDefault(AudioQuality.MEDIUM),
            codec         = runCatching { AudioCodec.valueOf(codecName) }.getOrDefault(AudioCodec.OPUS),
            storagePreset = p[Keys.storagePreset] ?: "1024",
            customStorageMb = (p[Keys.customMb] ?: 1024).coerceIn(100, 102_400),
            retentionDays = (p[Keys.retention] ?: 0).coerceIn(0, 3650),
            locationEnabled = p[Keys.location] ?: false,
            syncEnabled   = p[Keys.sync] ?: false,
            syncAllowMobile = p[Keys.mobile] ?: false,
            syncOnlyWhileCharging = p[Keys.charging] ?: false,
            consentAccepted = p[Keys.consent] ?: false,
            deviceId      = p[Keys.deviceId] ?: "",
            apiBase       = p[Keys.apiBase]?.takeIf { it.isNotBlank() } ?: "https://api.example"
        )
    }
}
