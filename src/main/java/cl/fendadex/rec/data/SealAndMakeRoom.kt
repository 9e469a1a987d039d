package cl.fendadex.rec.data

import cl.fendadex.rec.audio.LocationFix
import cl.fendadex.rec.core.audio.ClosedSegment

/**
 * Sella y persiste un segmento recién cerrado y luego libera espacio de almacenamiento,
 * actualizando si se admiten nuevas grabaciones según la decisión de capacidad.
 */
suspend fun RecordingRepository.sealAndMakeRoom(
    closed: ClosedSegment,
    fix: LocationFix?,
) {
    // Seal first, so the new segment is stored before any space is reclaimed.
    sealClosed(closed, fix, false)
    admitMore = makeRoomForRecording().admitNewRecording
}
