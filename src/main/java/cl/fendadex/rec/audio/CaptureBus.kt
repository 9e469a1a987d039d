/*
 * Holds the shared CaptureState in a StateFlow; update applies each change atomically.
 */
package cl.fendadex.rec.audio

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** Estado de captura compartido. */
class CaptureBus {
    val state = MutableStateFlow(CaptureState())

    fun update(block: (CaptureState) -> CaptureState) {
        state.update(block)
    }
}
