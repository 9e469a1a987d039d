/*
 * Sealed upload result with four cases, so an exhaustive when must handle Synced, Retry,
 * AuthRequired and Failed; Retry's httpCode may be null.
 */
package cl.fendadex.rec.core.sync

sealed class UploadOutcome {
    data class Synced(val sha256: String) : UploadOutcome()
    data class Retry(val message: String, val httpCode: Int? = null) : UploadOutcome()
    data class AuthRequired(val message: String) : UploadOutcome()
    data class Failed(val message: String) : UploadOutcome()
}
