/*
 * Immutable snapshot of a module's reported state; its defaults describe a disconnected module
 * with zero counters, no position and no signal readings.
 */
package ru.garnedex.app.ble

/**
 * Every field is a val, so a changed status means a new instance, such as one made by copy().
 */
data class ModuleStatus(
    val connected: Boolean = false,
    val nodeId: Int = 0,
    val name: String = "",
    val board: String = "",
    val chip: String = "",
    val fw: String = "",
    val battery: Int = 0,
    val externalPower: Boolean = false,
    val hasDisplay: Boolean = true,
    val pairCodeSet: Boolean = true,
    val channel: Int = 2,
    val mode: Int = 2,
    val neighbors: Int = 0,
    val tx: Long = 0,
    val rx: Long = 0,
    val hasPosition: Boolean = false,
    val lastRssi: Int = 0,
    val lastSnr: Float = 0f
)
