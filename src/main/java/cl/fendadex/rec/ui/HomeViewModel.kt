/*
 * Backs the home screen with the app-wide capture state and settings from the shared graph, plus a
 * storage summary built from three flows. The summary is rebuilt whenever used bytes, outstanding
 * count or settings emit, and device free space is read again on each rebuild. Messages go into
 * the shared bus, so other readers of that state see them too.
 */
package cl.fendadex.rec.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cl.fendadex.rec.RecApp
import cl.fendadex.rec.audio.CaptureState
import cl.fendadex.rec.data.UserSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Home screen logic: shared capture state, settings, storage aggregates, consent. */
class HomeViewModel(app: Application) : AndroidViewModel(app) {

    private val graph = RecApp.graph(app)

    val capture: MutableStateFlow<CaptureState> = graph.bus.state
    val settings: Flow<UserSettings> = graph.settings.flow

    /**
     * Holds StorageSummary(0, 0, 0, 0) until all three sources have emitted, and stays shared for
     * five seconds after the last collector leaves.
     */
    val storage: StateFlow<StorageSummary> = combine(
        graph.database.dao().observeUsed(),
        graph.database.dao().observeOutstanding(),
        graph.settings.flow
    ) { used, pending, settings ->
        StorageSummary(
            used,
            settings.storageBytes,
            pending,
            graph.repository.deviceFreeBytes()
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), StorageSummary(0, 0, 0, 0))

    fun acceptConsent() {
        // Runs in viewModelScope, so it is cancelled if the model is cleared first.
        viewModelScope.launch { graph.settings.acceptConsent() }
    }

    fun syncNow() {
        // Only flags the repository that a sync is wanted.
        graph.repository.noteSyncNeeded(true)
    }

    fun dismissMessage() {
        graph.bus.update { it.copy(message = null) }
    }

    fun report(message: String) {
        graph.bus.update { it.copy(message = message) }
    }
}
