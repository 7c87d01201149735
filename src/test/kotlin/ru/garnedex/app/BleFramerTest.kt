/*
 * Checks that BleFramer rebuilds frames from BLE notifications however they are split or packed,
 * and that wrap builds the header. Every test feeds one shared framer, whose callback appends each
 * frame's kind and payload text to frames.
 */
package ru.garnedex.app

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.garnedex.app.ble.BleFramer

class BleFramerTest {
    private val framer = BleFramer()
    private val frames = mutableListOf<Pair<Byte, String>>()
    private fun feed(b: ByteArray) = framer.feed(b) { t, p -> frames += t to String(p) }

    @Test fun frameSplitOverNotificationsIsJoined() {
        val f = BleFramer.wrap(2, "{\"ev\":\"rx\"}".toByteArray())
        feed(f.copyOfRange(0, 1)) // нотификация оборвалась посреди заголовка
        feed(f.copyOfRange(1, 5)); feed(f.copyOfRange(5, f.size))
        assertEquals(listOf(2.toByte() to "{\"ev\":\"rx\"}"), frames)
    }

    @Test fun twoFramesInOneNotification() {
        feed(BleFramer.wrap(1, "ab".toByteArray()) + BleFramer.wrap(2, "c".toByteArray()))
        assertEquals(listOf(1.toByte() to "ab", 2.toByte() to "c"), frames)
    }

    @Test fun badLengthDropsTheChunk() {
        // A zero length discards the whole notification, so even the valid frame packed behind the
        // bad header never reaches frames.
        feed(byteArrayOf(0, 0, 1, 2) + BleFramer.wrap(1, "x".toByteArray()))
        feed(byteArrayOf(0x01, 0x10, 1))
        feed(BleFramer.wrap(1, "ok".toByteArray()))
        assertEquals(listOf(1.toByte() to "ok"), frames)
    }

    @Test fun wrapCountsKindInLength() {
        // Length 3 counts the kind byte plus the two payload bytes.
        assertArrayEquals(byteArrayOf(3, 0, 2, 'h'.code.toByte(), 'i'.code.toByte()), BleFramer.wrap(2, "hi".toByteArray()))
    }
}
