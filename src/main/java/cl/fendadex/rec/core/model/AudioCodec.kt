package cl.fendadex.rec.core.model

/** Codec de salida. */
enum class AudioCodec { OPUS, AAC }
