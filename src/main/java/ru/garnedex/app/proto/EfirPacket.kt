/*
 * Builds and checks mesh frames: serialize packs the fields into a 16-byte little-endian header,
 * adds the payload and a CRC16 trailer, and parse reverses this, returning null rather than
 * throwing on a bad size, magic, version, length byte or CRC.
 */
package ru.garnedex.app.proto

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Пакет mesh-сети garneDex. Формат:
 * magic(1) ver|type(1) chan(1) ttl|flags(1) src(4) dst(4) msgId(2) len(1) hops(1) payload(len) crc16(2)
 */
data class EfirPacket(
    var type: Int = Proto.T_TEXT,
    var channel: Int = 2,
    var ttl: Int = Proto.TTL_DEFAULT,
    var flags: Int = 0,
    var src: Int = 0,
    var dst: Int = Proto.BROADCAST,
    var msgId: Int = 0,
    var hops: Int = 0,
    var payload: ByteArray = ByteArray(0),
    var rssi: Int = 0,
    var snr: Float = 0f,
) {
    /**
     * Infix and binds tighter than !=, so this reads (flags and FLAG_ENC) != 0.
     */
    val isEncrypted: Boolean get() = flags and Proto.FLAG_ENC != 0

    fun serialize(): ByteArray {
        require(payload.size <= Proto.MAX_PAYLOAD) { "payload > ${Proto.MAX_PAYLOAD}" }
        // Заголовок и полезная нагрузка; CRC дописывается отдельно
        val size = Proto.HDR_SIZE + payload.size
        val buf = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
        buf.put(Proto.MAGIC.toByte())
        // The version goes in the high nibble and the type in the low one, so a type of 17 would
        // go out as 1.
        buf.put(((Proto.VERSION shl 4) or (type and 0x0F)).toByte())
        buf.put(channel.toByte())
        // TTL takes the top 3 bits and flags the low 5, so ttl 3 with FLAG_ACK_REQ gives 0x62.
        buf.put((((ttl and 0x07) shl 5) or (flags and 0x1F)).toByte())
        buf.putInt(src)
        buf.putInt(dst)
        buf.putShort(msgId.toShort())
        buf.put(payload.size.toByte())
        buf.put(hops.toByte())
        buf.put(payload)
        val body = buf.array()
        val c = Crc16.ccitt(body)
        // The CRC covers header and payload and is appended low byte first, the order parse reads
        // back.
        return body + byteArrayOf((c and 0xFF).toByte(), ((c shr 8) and 0xFF).toByte())
    }

    companion object {
        fun parse(raw: ByteArray): EfirPacket? {
            // An empty payload makes the smallest frame, 18 bytes.
            if (raw.size < Proto.HDR_SIZE + Proto.TAIL_SIZE || raw.size > Proto.FRAME_MAX) return null
            val b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
            if ((b.get().toInt() and 0xFF) != Proto.MAGIC) return null
            val b1 = b.get().toInt() and 0xFF
            if (b1 ushr 4 != Proto.VERSION) return null
            val typ = b1 and 0x0F
            val ch = b.get().toInt() and 0xFF
            val b3 = b.get().toInt() and 0xFF
            val flags = b3 and 0x1F
            val ttl = (b3 ushr 5) and 0x07
            val src = b.int
            val dst = b.int
            val msgId = b.short.toInt() and 0xFFFF
            val ln = b.get().toInt() and 0xFF
            val hops = b.get().toInt() and 0xFF
            // The length byte must match the frame size exactly, so extra or missing bytes reject
            // the frame.
            if (ln > Proto.MAX_PAYLOAD || raw.size != Proto.HDR_SIZE + ln + Proto.TAIL_SIZE) return null
            val got = (raw[raw.size - 1].toInt() and 0xFF) shl 8 or (raw[raw.size - 2].toInt() and 0xFF)
            val exp = Crc16.ccitt(raw.copyOfRange(0, raw.size - 2))
            if (got != exp) return null
            // rssi and snr are not in the frame and stay 0.
            return EfirPacket(type = typ, channel = ch, ttl = ttl, flags = flags, src = src,
                dst = dst, msgId = msgId, hops = hops,
                payload = if (ln > 0) raw.copyOfRange(Proto.HDR_SIZE, Proto.HDR_SIZE + ln) else ByteArray(0))
        }
    }

    /**
     * Ignores ttl, hops, flags, dst and radio readings, so a copy of the same message with more
     * hops compares equal. hashCode uses a subset of the compared fields, which keeps the two
     * consistent.
     */
    override fun equals(other: Any?): Boolean =
        other is EfirPacket && src == other.src && msgId == other.msgId && type == other.type &&
            channel == other.channel && payload.contentEquals(other.payload)
    override fun hashCode(): Int = 31 * (31 * src + msgId) + type
}
