/*
 * Holds the single RU 868 MHz preset and checks that a whole channel fits inside the permitted
 * sub-band.
 */
package ru.garnedex.app.proto

object Bands {

    /** РФ, ISM 868: границы разрешённого поддиапазона. */
    const val RU_MIN_MHZ = 868.7
    const val RU_MAX_MHZ = 869.2

    /** Частота по умолчанию. */
    const val RU_DEFAULT_MHZ = 868.95
    private val ALL_BANDS = listOf(
        BandPreset(
            id = "RU-869",
            title = "RU 868.7–869.2 · основной",
            freqs = listOf(868.775, 868.950, 869.125),
            powerDbm = 14,
            note = "25 мВт, скважность 10% — единственный разрешённый участок в РФ",
        ),
    )

    val ALL: List<BandPreset> get() = ALL_BANDS

    /**
     * Unknown ids fall back to the first preset.
     */
    fun byId(id: String): BandPreset = ALL.firstOrNull { it.id == id } ?: ALL.first()

    /** Канал в разрешённом участке целиком (с учётом ширины канала). */
    fun allowed(freqMhz: Double, bwKhz: Double = 125.0): Boolean {
        // Half the bandwidth in MHz: 125 kHz gives 0.0625, so 869.125 reaches 869.1875, still
        // inside 869.2.
        val half = bwKhz / 2000.0
        return freqMhz - half >= RU_MIN_MHZ && freqMhz + half <= RU_MAX_MHZ
    }
}
