/*
 * Computes the CRC bit by bit, most significant bit first, with no lookup table.
 */
package ru.garnedex.app.proto

/** CRC-16/CCITT-FALSE (начальное значение 0xFFFF, полином 0x1021). */
object Crc16 {
    fun ccitt(data: ByteArray): Int {
        var crc = 0xFFFF
        for (b in data) {
            // Masking with 0xFF stops sign extension of negative bytes.
            crc = crc xor ((b.toInt() and 0xFF) shl 8)
            repeat(8) {
                val msb = (crc and 0x8000) != 0
                crc = (crc shl 1) and 0xFFFF
                if (msb) crc = crc xor 0x1021
            }
        }
        return crc and 0xFFFF
    }
}
