/*
 * Immutable scan result; equality and hashing compare all seven fields.
 */
package ru.garnedex.app.ui

data class ScanNet(val id: String, val name: String, val freq: Double, val hits: Int, val rssi: Int, val bw: Int, val sf: Int)
