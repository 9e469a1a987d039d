/*
 * Turns each settings control into a write to the preferences store. Most setters map their
 * argument to one key in SettingsRepository.Keys and apply it through graph.settings.update,
 * storing enums by their name. Writes are launched in viewModelScope, so they finish
 * asynchronously and can be cancelled if the model is cleared first. The settings property reads
 * the stored values back as a Flow.
 */
package cl.fendadex.rec.ui

import android.app.Application
import androidx.datastore.preferences.core.MutablePreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cl.fendadex.rec.RecApp
import cl.fendadex.rec.core.model.AudioCodec
import cl.fendadex.rec.core.model.AudioQuality
import cl.fendadex.rec.data.SettingsRepository
import cl.fendadex.rec.data.UserSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class SettingsViewModel(app: Application) : AndroidViewModel(app) {
    private val graph = RecApp.graph(app)
    val settings: Flow<UserSettings> = graph.settings.flow

    fun sensitivity(value: Int) = edit { it[SettingsRepository.Keys.sensitivity] = value }
    fun silence(value: Int) = edit { it[SettingsRepository.Keys.silenceMs] = value }
    fun quality(value: AudioQuality) = edit { it[SettingsRepository.Keys.quality] = value.name }
    fun codec(value: AudioCodec) = edit { it[SettingsRepository.Keys.codec] = value.name }
    fun preset(value: String) = edit { it[SettingsRepository.Keys.storagePreset] = value }
    fun customMb(value: Int) = edit { it[SettingsRepository.Keys.customMb] = value }
    fun retention(days: Int) = edit { it[SettingsRepository.Keys.retention] = days }
    fun location(enabled: Boolean) = edit { it[SettingsRepository.Keys.location] = enabled }

    // Enabling goes through the repository; disabling only clears the stored flag.
    fun sync(enabled: Boolean) {
        viewModelScope.launch {
            // Disabling writes false directly inside this coroutine through editNow rather than
            // launching a second one.
            if (enabled) graph.repository.enableSync()
            else editNow { it[SettingsRepository.Keys.sync] = false }
        }
    }
    fun mobile(enabled: Boolean) = edit { it[SettingsRepository.Keys.mobile] = enabled }
    fun charging(enabled: Boolean) = edit { it[SettingsRepository.Keys.charging] = enabled }

    /**
     * The caller gets Unit back immediately and cannot tell when or whether the write completed.
     */
    private fun edit(block: (MutablePreferences) -> Unit) {
        viewModelScope.launch { editNow(block) }
    }

    private suspend fun editNow(block: (MutablePreferences) -> Unit) {
        graph.settings.update(block)
    }
}
