/*
 * Checks the wire format and crypto helpers of ru.garnedex.app.proto on fixed inputs, plus the
 * chat day label. One packet with every header field set is serialized, inspected byte by byte,
 * parsed back, and then damaged one field at a time so that parse must return null.
 */
package ru.garnedex.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Calendar
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import ru.garnedex.app.proto.Channels
import ru.garnedex.app.proto.EfirCrypto
import ru.garnedex.app.proto.EfirGeo
import ru.garnedex.app.proto.EfirPacket
import ru.garnedex.app.ui.chat.dayLabel

/** Runs on the Android host: the 8-byte GCM tag needs its crypto provider (Conscrypt). */
@RunWith(AndroidJUnit4::class)
class ProtoTest {
    private val packet = EfirPacket(type = 10, channel = 1, ttl = 7, flags = 0x11, src = 0x01020304, dst = -1,
        msgId = 0xBEEF, hops = 2, payload = "SOS".toByteArray())

    @Test fun packetRoundTripKeepsHeaderBits() {
        val raw = packet.serialize()
        // 16 header bytes, the 3 payload bytes and 2 trailing bytes.
        assertEquals(16 + 3 + 2, raw.size)
        assertEquals(0xE7, raw[0].toInt() and 0xFF)
        // High nibble 1, the value the version case below changes to 2, and low nibble type 10:
        // 0x1A.
        assertEquals((1 shl 4) or 10, raw[1].toInt())
        // ttl 7 fills the top three bits and flags 0x11 the low five: 0xE0 | 0x11 = 0xF1.
        assertEquals((7 shl 5) or 0x11, raw[3].toInt() and 0xFF)
        val back = EfirPacket.parse(raw)!!
        assertEquals(listOf(10, 1, 7, 0x11, 0x01020304, -1, 0xBEEF, 2), with(back) { listOf(type, channel, ttl, flags, src, dst, msgId, hops) })
        assertArrayEquals("SOS".toByteArray(), back.payload)
    }

    @Test fun parseRejectsDamagedFrames() {
        val raw = packet.serialize()
        // Byte 18 is the last payload byte, so this change must be caught by the CRC.
        assertNull(EfirPacket.parse(raw.copyOf().also { it[18] = 'X'.code.toByte() }))    // CRC
        assertNull(EfirPacket.parse(raw.copyOf().also { it[0] = 0x00 }))                   // magic
        assertNull(EfirPacket.parse(raw.copyOf().also { it[1] = (2 shl 4).toByte() }))     // version
        assertNull(EfirPacket.parse(raw.copyOf().also { it[14] = 4 }))                     // length byte
        assertNull(EfirPacket.parse(raw.copyOf(raw.size - 1)))
        assertNull(EfirPacket.parse(ByteArray(10)))
    }

    @Test fun ctrIsItsOwnInverse() {
        val key = EfirCrypto.channelKey(12, "сосна озеро")
        val sealed = EfirCrypto.ctr(key, packet, "ужин".toByteArray())
        // With the same key and packet, applying ctr to the ciphertext restores the plain text.
        assertEquals("ужин", String(EfirCrypto.ctr(key, packet, sealed)))
    }

    @Test fun gcmOpensOnlyWithItsKeyAndHeader() {
        val key = EfirCrypto.groupKey("Дача", "ключ")
        val sealed = EfirCrypto.sealGcm(key, 7, 42, 26, 99, "тихо".toByteArray())
        // 42 travels inside the sealed bytes and comes back from openGcm; 7, 26 and 99 must be
        // given again when opening.
        val (ctr, plain) = EfirCrypto.openGcm(key, 7, 26, 99, sealed)!!
        assertEquals(42, ctr); assertEquals("тихо", String(plain))
        assertNull(EfirCrypto.openGcm(EfirCrypto.groupKey("Дача", "другой"), 7, 26, 99, sealed))
        assertNull(EfirCrypto.openGcm(key, 8, 26, 99, sealed))
        assertNull(EfirCrypto.openGcm(key, 7, 26, 99, sealed.copyOf(11)))
    }

    @Test fun geoBytesMarkMissingFieldsAndSaturate() {
        val empty = EfirGeo.fromBytes(EfirGeo(55.7558, 37.6173).toBytes())!!
        assertEquals(55.7558, empty.lat, 1e-7)
        assertNull(empty.altM); assertNull(empty.accM)
        // Age 1000 is clamped to the one-byte maximum 255 and, unlike accuracy, is read back as
        // that number.
        val big = EfirGeo.fromBytes(EfirGeo(-33.9, 151.2, 120, 900, 1000).toBytes())!!
        assertEquals(120, big.altM)
        assertNull(big.accM) // 900 м насыщается до 255 — «нет данных»
        assertEquals(255, big.ageMin)
        assertNull(EfirGeo.fromBytes(ByteArray(12), 1))
    }

    @Test fun channelTitlesAndIconsFallBack() {
        assertEquals("Общий", Channels.title(2))
        assertEquals("Группа", Channels.title(26))
        assertEquals("Личное сообщение", Channels.title(27))
        // Channels without a title of their own fall back to a generic title with the number.
        assertEquals("Канал 40", Channels.title(40))
        assertEquals("✉️", Channels.icon(27))
        assertEquals("🔐", Channels.icon(26))
    }

    @Test fun dayLabelNamesTodayYesterdayAndDate() {
        val now = Calendar.getInstance()
        assertEquals("Сегодня", dayLabel(now.timeInMillis))
        // Exactly 24 hours earlier must read as yesterday.
        assertEquals("Вчера", dayLabel(now.timeInMillis - 24 * 3600_000L))
        val may = Calendar.getInstance().apply { set(2020, Calendar.MAY, 14, 12, 0) }
        // An older date shows the day and the month in the genitive, without the year.
        assertEquals("14 мая", dayLabel(may.timeInMillis))
    }
}
