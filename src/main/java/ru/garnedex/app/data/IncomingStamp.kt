/*
 * Channel, group and timestamp of one received message, as returned by incomingSince.
 */
package ru.garnedex.app.data

data class IncomingStamp(val channel: Int, val groupId: Int, val ts: Long)
