/*
 * Stores Delivery by its enum name; any unknown stored name reads back as PENDING.
 */
package ru.garnedex.app.data

import androidx.room.TypeConverter

class Converters {
    @TypeConverter fun toDelivery(v: String): Delivery = runCatching { Delivery.valueOf(v) }.getOrDefault(Delivery.PENDING)
    @TypeConverter fun fromDelivery(d: Delivery): String = d.name
}
