package ru.garnedex.app.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Персист сообщений. */
@Entity(tableName = "messages", indices = [Index("msgId", "src", unique = true), Index("ch", "groupId", "ts")])
data class MessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "ch") val channel: Int,
    val groupId: Int = 0,
    val src: Int,
    val dst: Int,
    val type: Int,
    val msgId: Int,
    val hops: Int = 0,
    val text: String = "",
    val encrypted: Boolean = false,
    val readable: Boolean = true,
    val lat: Double? = null,
    val lon: Double? = null,
    val accM: Int? = null,
    val rssi: Int = 0,
    val snr: Float = 0f,
    val mine: Boolean = false,
    val delivery: Delivery = Delivery.PENDING,
    val ts: Long = System.currentTimeMillis(),
)
