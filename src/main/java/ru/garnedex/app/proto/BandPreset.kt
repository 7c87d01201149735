package ru.garnedex.app.proto

/**
 * Готовый набор частот с мощностью и пояснением.
 */
data class BandPreset(
    val id: String,
    val title: String,
    val freqs: List<Double>,
    val powerDbm: Int,
    val note: String,
    /** Требует чипа на 433 МГц. */
    val needs433Chip: Boolean = false,
)
