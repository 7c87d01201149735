/*
 * Packs a position fix into the fixed 12-byte little-endian record described below and reads it
 * back. toBytes scales coordinates to integers of 1e-7 degree and clamps accuracy and age into one
 * byte each. fromBytes reverses this and turns the sentinel values back into null.
 */
package ru.garnedex.app.proto

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Геолокация — бинарный формат. Раскладка — 12 байт, LITTLE_ENDIAN:
 *
 *   0   lat_e7   int32 LE   широта  × 1e7
 *   4   lon_e7   int32 LE   долгота × 1e7
 *   8   alt_m    int16 LE   высота, м; -32768 = нет данных
 *  10   acc_m    uint8      погрешность, м (насыщение 255); 255 = нет данных
 *  11   age_min  uint8      старость фикса, минут (насыщение 255); 0 = «только что»
 */
data class EfirGeo(
    val lat: Double,
    val lon: Double,
    val altM: Int? = null,
    val accM: Int? = null,
    /** Минут с момента фикса; 0 = только что. */
    val ageMin: Int = 0,
) {
    fun toBytes(): ByteArray {
        val buf = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
        // Rounding, not truncation: 55.7558 becomes 557558000, and ±180 degrees scales to
        // ±1800000000, which fits in an int.
        buf.putInt(Math.round(lat * 1e7).toInt())
        buf.putInt(Math.round(lon * 1e7).toInt())
        buf.putShort((altM ?: -0x8000).toShort())
        // Accuracy saturates at 255, which is also the no-data marker, so any accM of 255 or more
        // reads back as null.
        buf.put((accM ?: 0xFF).coerceIn(0, 255).toByte())
        buf.put(ageMin.coerceIn(0, 255).toByte())
        return buf.array()
    }

    companion object {
        /** С позиции [off]; null при нехватке байт (обрезанное/искажённое поле). */
        fun fromBytes(b: ByteArray, off: Int = 0): EfirGeo? {
            // Needs 12 bytes starting at off; wrap puts the buffer's position at off, so the
            // relative reads below walk the fields in order.
            if (b.size < off + 12) return null
            val buf = ByteBuffer.wrap(b, off, 12).order(ByteOrder.LITTLE_ENDIAN)
            val lat = buf.int / 1e7
            val lon = buf.int / 1e7
            val alt = buf.short.toInt()
            // Masking with 0xFF restores the unsigned 0..255 range of the one-byte fields.
            val acc = buf.get().toInt() and 0xFF
            val age = buf.get().toInt() and 0xFF
            return EfirGeo(
                lat = lat,
                lon = lon,
                altM = if (alt == -0x8000) null else alt,
                accM = if (acc == 0xFF) null else acc,
                ageMin = age,
            )
        }
    }
}
