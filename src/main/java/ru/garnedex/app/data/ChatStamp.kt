package ru.garnedex.app.data

/**
 * Row shape for lastPerChat; field names match that query's column aliases.
 */
data class ChatStamp(val lastTs: Long, val incomingTs: Long, val chat: Int, val peer: Int)
