package cl.fendadex.rec.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cl.fendadex.rec.RecApp
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.io.File

/** Library logic: grouping, favorites, delete, export. */
class LibraryViewModel(app: Application) : AndroidViewModel(app) {

    private val graph = RecApp.graph(app)

    /** Sessions grouped with their ordered segments; sessions with no segments are hidden. */
    val groups: StateFlow<List<SessionGroup>> = combine(
        graph.database.dao().observeSessions(),
        graph.database.dao().observeSegments()
    ) { sessions, segments ->
        val bySession = segments.groupBy { it.sessionId }
        // The output keeps the order from observeSessions, and segments whose sessionId matches no
        // session are dropped. Until both queries emit, collectors see an empty list.
        sessions
            .map { session ->
                SessionGroup(
                    session,
                    bySession[session.id].orEmpty().sortedBy { it.sequence }
                )
            }
            .filter { it.segments.isNotEmpty() }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Launched in viewModelScope, so the write is cancelled if the view model is cleared first.
     */
    fun favorite(sessionId: String, value: Boolean) {
        viewModelScope.launch { graph.repository.toggleFavorite(sessionId, value) }
    }

    fun delete(sessionId: String) {
        viewModelScope.launch { graph.repository.deleteSession(sessionId) }
    }

    /**
     * One sync state for the group, in syncSummary's order: any ERROR, then SYNCING, then PENDING;
     * SYNCED only when every segment is; anything else, such as LOCAL beside SYNCED, reads LOCAL.
     */
    fun sessionState(group: SessionGroup): String {
        val states = group.segments.map { it.syncState }
        return when {
            "ERROR" in states -> "ERROR"
            "SYNCING" in states -> "SYNCING"
            "PENDING" in states -> "PENDING"
            states.all { it == "SYNCED" } -> "SYNCED"
            else -> "LOCAL"
        }
    }

    /** Exported files for the segments of [sessionId]. */
    suspend fun export(sessionId: String): List<File> {
        // Segments are read once at call time, not observed, so segments added during the export
        // are not included.
        return graph.repository.exportFiles(graph.database.dao().segmentsOf(sessionId))
    }
}
