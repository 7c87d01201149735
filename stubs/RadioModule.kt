/*
 * Plays the module's side of the BLE link inside Robolectric. install() must run first, because it
 * registers the interceptor whose answer() hooks each new GATT connection. answer() swaps the
 * app's callback for a Relay, so every RX write passes through BleFramer into onFrame before the
 * app sees it; onFrame records packets and commands and updates the status counters or fields.
 * Everything sent to the app goes through notify(), which posts to the main looper and drops the
 * bytes unless a connection is open, so nothing arrives until that looper runs, as settle() makes
 * it do. The status JSON is shared state: hear() and onFrame change it, and sendStatus() sends
 * whatever it holds at that moment.
 */
package ru.garnedex.app.stubs

// Stand-in for the LoRa radio module ("модуль") that the phone reaches over BLE. No module exists
// on this host: this one lives on Robolectric's Bluetooth shadows. It is a bonded device and a scan
// result, answers the GATT connection (service e71a0001-… with TX notify, RX write and STATUS
// notify), sends its status JSON as the firmware does, reads every RX write back into frames with
// the app's BleFramer, and lets a run deliver what the module hears (hear) or reports (event).
// Nordic's BleManager posts its work on the main looper with delays: drive it with settle().

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import ru.garnedex.app.ble.BleFramer
import ru.garnedex.app.ble.Uuids
import ru.garnedex.app.proto.EfirPacket

class RadioModule(
    val name: String = "GARNEDEX-1A2B",
    val address: String = "C0:FF:EE:00:1A:2B",
    nodeId: Int = 0x00001A2B,
) {
    /** What the firmware reports about itself on STATUS. */
    val status: JSONObject = JSONObject()
        .put("id", nodeId).put("name", name).put("board", "T8S3").put("chip", "SX1262")
        .put("fw", "1.4.0").put("batt", 87).put("ext", false).put("disp", true).put("codeSet", true)
        .put("ch", 2).put("mode", 2).put("nodes", 3).put("tx", 0L).put("rx", 0L).put("hasPos", false)

    /** Everything the app wrote to RX, in order. */
    val packets = mutableListOf<EfirPacket>()
    val commands = mutableListOf<JSONObject>()

    lateinit var device: BluetoothDevice
        private set
    private val main = Handler(Looper.getMainLooper())
    private val framer = BleFramer()
    private val cccd = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    private val tx = notifying(Uuids.TX)
    private val st = notifying(Uuids.STATUS)
    private val rx = BluetoothGattCharacteristic(Uuids.RX,
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
        BluetoothGattCharacteristic.PERMISSION_WRITE)
    private val service = BluetoothGattService(Uuids.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(tx); addCharacteristic(rx); addCharacteristic(st)
    }
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null

    /** Switches Bluetooth on and puts the module among the bonded devices and the scan results. */
    fun install(): RadioModule {
        val adapter = ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(device))
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -61, 0L))
        shadowOf(device).setGattConnectionInterceptor { g -> answer(g) }
        return this
    }

    /** A packet from another node, as the module passes it on: a type-1 frame on TX. */
    fun hear(p: EfirPacket) {
        status.put("rx", status.getLong("rx") + 1)
        notify(tx, BleFramer.wrap(Uuids.KIND_PACKET, p.serialize()))
    }

    /** A module event, e.g. {"ev":"scan",…}: a type-2 frame on TX. */
    fun event(ev: JSONObject) = notify(tx, BleFramer.wrap(Uuids.KIND_JSON, ev.toString().toByteArray()))

    /** Runs what the link has queued on the main looper, letting [seconds] of its delays pass. */
    fun settle(seconds: Long = 0) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)

    val connected: Boolean get() = gatt?.let { shadowOf(it).isConnected } ?: false

    private fun notifying(uuid: UUID) = BluetoothGattCharacteristic(uuid,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ).apply {
        addDescriptor(BluetoothGattDescriptor(cccd, BluetoothGattDescriptor.PERMISSION_WRITE or BluetoothGattDescriptor.PERMISSION_READ))
    }

    private fun answer(g: BluetoothGatt) {
        val sg = shadowOf(g)
        sg.addDiscoverableService(service)
        sg.allowCharacteristicNotification(tx)
        sg.allowCharacteristicNotification(st)
        val appCallback = sg.gattCallback
        sg.gattCallback = Relay(appCallback)
        gatt = g
        app = appCallback
        main.post { sg.notifyConnection(address) }
    }

    private fun notify(c: BluetoothGattCharacteristic, bytes: ByteArray) {
        main.post {
            val g = gatt ?: return@post
            if (!shadowOf(g).isConnected) return@post
            @Suppress("DEPRECATION") c.value = bytes
            app?.onCharacteristicChanged(g, c, bytes)
        }
    }

    private fun sendStatus() = notify(st, status.toString().toByteArray())

    private fun onFrame(type: Byte, payload: ByteArray) {
        when (type) {
            Uuids.KIND_PACKET -> EfirPacket.parse(payload)?.let {
                packets += it
                status.put("tx", status.getLong("tx") + 1)
            }
            Uuids.KIND_JSON -> {
                val cmd = JSONObject(String(payload))
                commands += cmd
                // What the firmware applies to itself shows in the next status.
                when (cmd.optString("cmd")) {
                    "cfg" -> {
                        if (cmd.has("name")) status.put("name", cmd.getString("name"))
                        if (cmd.has("ch")) status.put("ch", cmd.getInt("ch"))
                    }
                    "paircode" -> status.put("codeSet", true)
                    "pos" -> status.put("hasPos", true)
                    else -> return
                }
                sendStatus()
            }
        }
    }

    /** Passes every callback to the app's, after the module has seen what was written. */
    private inner class Relay(private val to: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
            to.onConnectionStateChange(g, status, newState)
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = to.onServicesDiscovered(g, status)
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = to.onMtuChanged(g, mtu, status)
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION")
            if (c.uuid == Uuids.RX) c.value?.let { framer.feed(it, ::onFrame) }
            to.onCharacteristicWrite(g, c, status)
        }
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            to.onDescriptorWrite(g, d, status)
            // The firmware answers a STATUS subscription with its status.
            @Suppress("DEPRECATION")
            if (d.characteristic.uuid == Uuids.STATUS && d.value?.firstOrNull() == 1.toByte()) sendStatus()
        }
    }
}
