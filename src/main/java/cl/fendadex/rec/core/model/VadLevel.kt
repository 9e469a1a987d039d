package cl.fendadex.rec.core.model

/** Niveles ordenados de más sensible a más estricto. [fromSlider] acota fuera de rango. */
enum class VadLevel {
    VERY_SENSITIVE,
    SENSITIVE,
    BALANCED,
    STRICT,
    ;

    companion object {
        /**
         * Slider positions follow declaration order, so -3 gives VERY_SENSITIVE and 9 gives
         * STRICT.
         */
        fun fromSlider(value: Int): VadLevel = entries[value.coerceIn(0, entries.lastIndex)]
    }
}
