/*
 * Delivery states, persisted in Room by name through Converters.
 */
package ru.garnedex.app.data

enum class Delivery { PENDING, SENT_AIR, ACKED, FAILED, ONLINE }
