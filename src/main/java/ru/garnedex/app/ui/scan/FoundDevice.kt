/*
 * Pairs a found Bluetooth device with its display name and signal strength (RSSI).
 */
package ru.garnedex.app.ui.scan

import android.bluetooth.BluetoothDevice

data class FoundDevice(val device: BluetoothDevice, val name: String, val rssi: Int)
