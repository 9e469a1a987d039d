/*
 * Checks that SettingsRepository reads stored preferences back within their ranges and replaces
 * unknown or blank values. Each read writes raw values into the preferences, then takes the first
 * value the settings flow emits. The first pass stores values below each range, along with unknown
 * names and a blank API base. The second pass stores values above each range.
 */
package cl.fendadex.rec.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.test.core.app.ApplicationProvider
import cl.fendadex.rec.RecApp
import cl.fendadex.rec.core.model.AudioCodec
import cl.fendadex.rec.core.model.AudioQuality
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryTest {
    private val settings = RecApp.graph(ApplicationProvider.getApplicationContext()).settings

    /**
     * The edit is applied first, and the flow's first value is then awaited for up to 5 s.
     */
    private fun read(edit: (MutablePreferences) -> Unit): UserSettings = runBlocking {
        settings.update(edit)
        withTimeout(5_000) { settings.flow.first() }
    }

    // The store outlives this test's app; later tests start from defaults.
    @After
    fun clear() = runBlocking<Unit> { settings.update { it.clear() } }

    @Test
    fun storedValuesAreClampedAndUnknownNamesFallBack() {
        val low = read {
            it[SettingsRepository.Keys.sensitivity] = -1
            it[SettingsRepository.Keys.silenceMs] = 100
            it[SettingsRepository.Keys.customMb] = 50
            it[SettingsRepository.Keys.retention] = -5
            it[SettingsRepository.Keys.quality] = "ULTRA"
            it[SettingsRepository.Keys.codec] = "FLAC"
            it[SettingsRepository.Keys.apiBase] = " "
            it[SettingsRepository.Keys.location] = true
            it[SettingsRepository.Keys.mobile] = true
            it[SettingsRepository.Keys.charging] = true
            it[SettingsRepository.Keys.consent] = true
        }
        // Low values clamp up: sensitivity to 0, silence to 500 ms, custom storage to 100 MB and
        // retention to 0 days.
        assertEquals(
            listOf(0, 500, 100, 0),
            listOf(low.sensitivity, low.silenceMs, low.customStorageMb, low.retentionDays),
        )
        // Names with no matching enum fall back to MEDIUM and OPUS, and a blank API base falls
        // back to the default.
        assertEquals(AudioQuality.MEDIUM, low.quality)
        assertEquals(AudioCodec.OPUS, low.codec)
        assertEquals("https://api.example", low.apiBase)
        // Booleans are read back as stored.
        assertEquals(
            listOf(true, true, true, true),
            listOf(low.locationEnabled, low.syncAllowMobile, low.syncOnlyWhileCharging, low.consentAccepted),
        )

        // The boolean keys from the first pass are still set, since this edit does not clear them.
        val high = read {
            it[SettingsRepository.Keys.sensitivity] = 9
            it[SettingsRepository.Keys.silenceMs] = 60_000
            it[SettingsRepository.Keys.customMb] = 500_000
            it[SettingsRepository.Keys.retention] = 9_999
        }
        // High values clamp down to 3, 15 000 ms, 102 400 MB and 3650 days.
        assertEquals(
            listOf(3, 15_000, 102_400, 3_650),
            listOf(high.sensitivity, high.silenceMs, high.customStorageMb, high.retentionDays),
        )
    }
}
