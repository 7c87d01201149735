/*
 * Fixed UUIDs for the module's BLE GATT service and its characteristics, plus one-byte tags that
 * mark a payload's kind.
 */
package ru.garnedex.app.ble

import java.util.UUID

object Uuids {
    val SERVICE = UUID.fromString("e71a0001-5e17-4b1e-9f1a-000000000001")
    val TX = UUID.fromString("e71a0002-5e17-4b1e-9f1a-000000000002")
    val RX = UUID.fromString("e71a0003-5e17-4b1e-9f1a-000000000003")
    val STATUS = UUID.fromString("e71a0004-5e17-4b1e-9f1a-000000000004")
    const val KIND_PACKET: Byte = 0x01
    const val KIND_JSON: Byte = 0x02
}
