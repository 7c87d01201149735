package ru.garnedex.app.ble

import java.nio.ByteBuffer
import java.nio.ByteOrder

// Поток BLE-нотификаций режется произвольно, поэтому поверх GATT свой фрейм:
//
//   фрейм := [u16 LE длина] [u8 тип] [payload]
//
// длина считает тип+payload (не себя). Один фрейм может прийти несколькими BLE-нотификациями,
// и наоборот — несколько фреймов в одной нотификации.
class BleFramer {

    private var need = 0          // сколько байт фрейма ждём (тип+payload), 0 = читаем длину
    private var buf = ByteArray(0)
    private var head = ByteArray(0) // начало заголовка длины, если нотификация оборвалась на нём

    /** Скормить принятый из BLE кусок (в любой нарезке), отдать собранные фреймы. */
    fun feed(chunk: ByteArray, onFrame: (type: Byte, payload: ByteArray) -> Unit) {
        var rest = head + chunk
        head = ByteArray(0)
        while (rest.isNotEmpty()) {
            if (need == 0) {
                if (rest.size < 2) { head = rest; return } // неполный заголовок ждёт продолжения
                // Little-endian: bytes 0x05 0x00 give need = 5, a type byte plus 4 payload bytes.
                need = (rest[0].toInt() and 0xFF) or ((rest[1].toInt() and 0xFF) shl 8)
                rest = rest.copyOfRange(2, rest.size)
                buf = ByteArray(0)
                // A bad length also drops the rest of this chunk; the next chunk is read as a new
                // header.
                if (need <= 0 || need > 4096) {
                    need = 0 // битый поток: сброс
                    return
                }
            }
            // Take only what completes this frame; leftover bytes start the next header.
            val take = minOf(need - buf.size, rest.size)
            buf += rest.copyOfRange(0, take)
            rest = rest.copyOfRange(take, rest.size)
            if (buf.size == need) {
                onFrame(buf[0], buf.copyOfRange(1, buf.size))
                need = 0
                buf = ByteArray(0)
            }
        }
    }

    companion object {
        /** Завернуть payload во фрейм для отправки в BLE RX. */
        fun wrap(kind: Byte, data: ByteArray): ByteArray {
            val out = ByteBuffer.allocate(2 + 1 + data.size).order(ByteOrder.LITTLE_ENDIAN)
            // Length counts the kind byte: 10 data bytes give header 0x0B 0x00 and 13 bytes in
            // total.
            out.putShort((data.size + 1).toShort())
            out.put(kind)
            out.put(data)
            return out.array()
        }
    }

    fun reset() {
        need = 0
        buf = ByteArray(0)
        head = ByteArray(0)
    }
}
