/*
 * Room row for a known node, holding its last reported state and an optional stored public key.
 */
package ru.garnedex.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "nodes")
data class NodeEntity(
    @PrimaryKey val id: Int,
    val name: String = "",
    val battery: Int = 0,
    val rssi: Int = 0,
    val snr: Float = 0f,
    val fw: String = "",
    val lat: Double? = null,
    val lon: Double? = null,
    val lastSeen: Long = System.currentTimeMillis(),
    val pubKey: ByteArray? = null,   // сохранённый ключ соседа
) {
    override fun hashCode() = id
    /**
     * Equality compares only id, lastSeen and battery. Changes to name, signal, position or pubKey
     * alone leave two rows equal.
     */
    override fun equals(other: Any?): Boolean =
        other is NodeEntity && other.id == id && other.lastSeen == lastSeen && other.battery == battery
}
