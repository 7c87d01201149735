/*
 * Constants and the group-address check used by the packet code. The sizes and bit widths here
 * must agree with the byte layout EfirPacket writes and parses.
 */
package ru.garnedex.app.proto

/** Протокол mesh-сети garneDex. */
object Proto {
    const val MAGIC = 0xE7
    const val VERSION = 1
    const val BROADCAST = -1
    const val HDR_SIZE = 16
    const val TAIL_SIZE = 2
    /**
     * HDR_SIZE + MAX_PAYLOAD + TAIL_SIZE, that is 16 + 200 + 2.
     */
    const val FRAME_MAX = 218
    const val MAX_PAYLOAD = 200

    // ---- типы пакетов (T_*) ----
    const val T_BEACON = 0
    const val T_TEXT = 1
    const val T_ACK = 2
    const val T_NODEINFO = 3
    const val T_CHANINFO = 4
    const val T_ADMIN = 5
    const val T_OTA = 6
    const val T_PING = 7
    const val T_PONG = 8
    const val T_GEO = 9
    const val T_SOS = 10
    const val T_RAW = 15

    // ---- флаги ----
    const val FLAG_ENC = 0x01
    const val FLAG_ACK_REQ = 0x02
    const val FLAG_GW = 0x04
    const val FLAG_NORELAY = 0x08
    /**
     * Flags are sent in 5 bits, and 0x10 is the highest that fits.
     */
    const val FLAG_NOGW = 0x10

    // ---- каналы ----
    const val CH_SYSTEM = 0
    const val CH_SOS = 1
    const val CH_GROUP = 26
    const val CH_DM = 27
    const val CH_MAX = 25

    const val TTL_DEFAULT = 3
    const val TTL_SOS = 7

    /** Адрес с установленным старшим битом (кроме BROADCAST) — групповой. */
    fun isGroupAddr(a: Int): Boolean = a.toLong() and 0x80000000L != 0L && a != BROADCAST
}
