package ru.garnedex.app.proto

/** Конфигурация канала. */
data class ChannelDef(
    val n: Int,
    val icon: String,
    val title: String,
    val encrypted: Boolean = false,
    val noRelay: Boolean = false,
    val locked: Boolean = false,
    val hidden: Boolean = false,
)
