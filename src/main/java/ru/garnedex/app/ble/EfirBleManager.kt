/*
 * Connects to the module over BLE through the Nordic BleManager and reassembles TX notifications
 * with a BleFramer. Each frame becomes either a parsed EfirPacket on packets or a JSON object on
 * events. Status notifications and rx events merge into one ModuleStatus state. Characteristics
 * are found in isRequiredServiceSupported, used in initialize, and cleared together with the
 * framer in onServicesInvalidated.
 */
package ru.garnedex.app.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

import no.nordicsemi.android.ble.BleManager

import org.json.JSONObject

import ru.garnedex.app.proto.EfirPacket

// BLE-транспорт до модуля: TX — уведомления «модуль → телефон», RX — запись
// «телефон → модуль», статус приходит JSON-уведомлениями отдельной характеристики.
class EfirBleManager(context: Context) : BleManager(context) {

    private var txChar: BluetoothGattCharacteristic? = null   // Notify «модуль → телефон»
    private var rxChar: BluetoothGattCharacteristic? = null   // Write «телефон → модуль»
    private var stChar: BluetoothGattCharacteristic? = null   // Notify статуса

    /**
     * One framer per connection: its partial-frame state spans notifications, so it is reset when
     * the services are invalidated.
     */
    private val framer = BleFramer()

    /**
     * With no replay, packets emitted while nobody collects are lost, and tryEmit fails once 64
     * items wait for a slow collector.
     */
    private val _packets = MutableSharedFlow<EfirPacket>(extraBufferCapacity = 64)
    val packets: SharedFlow<EfirPacket> = _packets.asSharedFlow()

    private val _status = MutableStateFlow(ModuleStatus())
    val status: StateFlow<ModuleStatus> = _status.asStateFlow()

    private val _events = MutableSharedFlow<JSONObject>(extraBufferCapacity = 32)
    val events: SharedFlow<JSONObject> = _events.asSharedFlow()

    private var autoConnect: Boolean = true

    override fun log(priority: Int, message: String) { /* без шума */ }
    override fun getMinLogPriority(): Int = android.util.Log.VERBOSE

    /**
     * Returns false, so the device is treated as unsupported, when the service, TX or RX is
     * missing; STATUS is optional and may stay null.
     */
    override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
        val svc = gatt.getService(Uuids.SERVICE) ?: return false
        txChar = svc.getCharacteristic(Uuids.TX)
        rxChar = svc.getCharacteristic(Uuids.RX)
        stChar = svc.getCharacteristic(Uuids.STATUS)
        return txChar != null && rxChar != null
    }

    override fun initialize() {
        // Requests run in queue order, so the MTU is negotiated before notifications are enabled.
        requestMtu(247).enqueue()
        // One notification may complete zero, one or several frames, so onFrame can run any number
        // of times per callback.
        setNotificationCallback(txChar).with { _, data ->
            data.value?.let { framer.feed(it) { type, payload -> onFrame(type, payload) } }
        }
        enableNotifications(txChar).enqueue()
        // status читаем JSON-уведомлением отдельно (см. onStatusJson)
        setNotificationCallback(stChar).with { _, data ->
            data.value?.let { onStatusJson(String(it)) }
        }
        enableNotifications(stChar).enqueue()
        // Marks the module connected before any status JSON arrives; the other fields keep their
        // previous values until then.
        _status.value = _status.value.copy(connected = true)
    }

    override fun onServicesInvalidated() {
        txChar = null; rxChar = null; stChar = null
        framer.reset()
        // Replaces the whole status with defaults, not just the connected flag, so stale node data
        // does not survive a disconnect.
        _status.value = ModuleStatus(connected = false)
    }

    private fun onFrame(type: Byte, payload: ByteArray) {
        when (type) {
            Uuids.KIND_PACKET -> EfirPacket.parse(payload)?.let { _packets.tryEmit(it) }
            Uuids.KIND_JSON -> {
                // JSON that cannot be parsed is dropped without any event.
                val json = runCatching { JSONObject(String(payload)) }.getOrNull() ?: return
                // Only rx events update link quality; a missing rssi gives 0 and a missing snr
                // gives 0.0.
                if (json.optString("ev") == "rx") {
                    _status.value = _status.value.copy(
                        lastRssi = json.optInt("rssi"),
                        lastSnr = json.optDouble("snr", 0.0).toFloat(),
                    )
                }
                // Every parsed JSON frame is forwarded, rx events included.
                _events.tryEmit(json)
            }
        }
    }

    private fun onStatusJson(s: String) {
        val js = runCatching { JSONObject(s) }.getOrNull() ?: return
        // Missing keys fall back to the optX defaults of 0, empty string or false, except disp and
        // codeSet, which default to true, and ch and mode, which default to 2; for example,
        // {"id":5} yields nodeId 5, channel 2 and mode 2.
        _status.value = _status.value.copy(
            connected = true,
            nodeId = js.optInt("id"),
            name = js.optString("name"),
            board = js.optString("board"),
            chip = js.optString("chip"),
            fw = js.optString("fw"),
            battery = js.optInt("batt"),
            externalPower = js.optBoolean("ext"),
            hasDisplay = js.optBoolean("disp", true),
            pairCodeSet = js.optBoolean("codeSet", true),
            channel = js.optInt("ch", 2),
            mode = js.optInt("mode", 2),
            neighbors = js.optInt("nodes"),
            tx = js.optLong("tx"),
            rx = js.optLong("rx"),
            hasPosition = js.optBoolean("hasPos"),
        )
    }

    fun sendPacket(p: EfirPacket) {
        // Without RX, before connecting or after invalidation, the packet is dropped silently.
        val rx = rxChar ?: return
        writeCharacteristic(rx, BleFramer.wrap(Uuids.KIND_PACKET, p.serialize()), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT).enqueue()
    }

    fun sendCommand(json: JSONObject) {
        val rx = rxChar ?: return
        writeCharacteristic(rx, BleFramer.wrap(Uuids.KIND_JSON, json.toString().toByteArray()), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT).enqueue()
    }

    fun setAutoConnect(enabled: Boolean) {
        autoConnect = enabled
    }

    fun connectTo(device: BluetoothDevice) {
        autoConnect = true
        // The connection is queued with up to 3 retries 300 ms apart and a 15 s timeout.
        connect(device).retry(3, 300).useAutoConnect(autoConnect).timeout(15_000).enqueue()
    }
}
