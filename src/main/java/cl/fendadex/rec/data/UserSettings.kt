package cl.fendadex.rec.data

import cl.fendadex.rec.core.model.AudioCodec
import cl.fendadex.rec.core.model.AudioQuality
import cl.fendadex.rec.core.model.CaptureProfile
import cl.fendadex.rec.core.model.StoragePresets

/** Ajustes de usuario. */
data class UserSettings(
    val sensitivity: Int = 2,
    val silenceMs: Int = CaptureProfile.SILENCE_DEFAULT_MS,
    val quality: AudioQuality = AudioQuality.MEDIUM,
    val codec: AudioCodec = AudioCodec.OPUS,
    // MB como texto; un valor no numérico usa customStorageMb.
    val storagePreset: String = "1024",
    val customStorageMb: Int = 1024,
    val retentionDays: Int = 0,
    val locationEnabled: Boolean = false,
    val syncEnabled: Boolean = false,
    val syncAllowMobile: Boolean = false,
    val syncOnlyWhileCharging: Boolean = false,
    val consentAccepted: Boolean = false,
    val deviceId: String = "",
    val apiBase: String = "https://api.example",
) {
    /** MB del preset; null si el preset no es numérico. */
    val storagePresetMb: Int? get() = storagePreset.toIntOrNull()

    /** Bytes calculados por StoragePresets a partir del preset y customStorageMb. */
    val storageBytes: Long get() = StoragePresets.bytesFor(storagePresetMb, customStorageMb)

    /**
     * Bitrate for the chosen quality. OPUS takes quality.opusBitrate, and every other codec falls
     * back to quality.aacBitrate. A new codec added to AudioCodec would therefore silently use the
     * AAC value unless this check is extended.
     */
    val bitrate: Int
        get() = if (codec == AudioCodec.OPUS) quality.opusBitrate else quality.aacBitrate
}
