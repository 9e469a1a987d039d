package cl.fendadex.rec.core.model

/** Por qué se cerró un segmento. */
enum class CloseReason { SILENCE, SIZE, PAUSE, STOP, INTERRUPT }
