/*
 * Connects one session's screen to the shared app graph. It exposes a segment stream from the
 * database and a playback controller that caches into the app cache directory. Favorite and delete
 * are launched in viewModelScope, while export suspends in the caller's coroutine.
 */
package cl.fendadex.rec.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cl.fendadex.rec.RecApp
import cl.fendadex.rec.data.SegmentEntity
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/** Maneja reproducción, favorito, borrado y exportación de una sesión. */
class SessionViewModel(app: Application) : AndroidViewModel(app) {

    private val graph = RecApp.graph(app)
    val segments: Flow<List<SegmentEntity>> = graph.database.dao().observeSegments()
    val player = PlaybackController(graph.repository, app.cacheDir)

    fun favorite(sessionId: String, value: Boolean) {
        viewModelScope.launch { graph.repository.toggleFavorite(sessionId, value) }
    }

    fun delete(sessionId: String, onDone: () -> Unit) {
        viewModelScope.launch {
            // Playback stops before the session is deleted, and onDone runs only after deletion
            // returns.
            player.stop()
            graph.repository.deleteSession(sessionId)
            onDone()
        }
    }

    suspend fun export(segments: List<SegmentEntity>): List<File> = graph.repository.exportFiles(segments)

    override fun onCleared() { player.release() }
}
