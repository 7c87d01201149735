/*
 * Plain value holding one chat's channel, group, timestamp, text and flags.
 */
package ru.garnedex.app.data

data class ChatBrief(val channel: Int, val groupId: Int, val ts: Long, val text: String, val mine: Boolean, val readable: Boolean)
