/*
 * Shows the Bluetooth LE modules the user can connect to and hands the chosen device to onPick. On
 * entering the composition, ScanScreen calls startScan, which keeps only advertisements carrying
 * the module's service UUID or a matching name and pushes them into a state list. On leaving, it
 * calls stopScan with the same callback. Modules the phone is already bonded with are read once
 * through bondedModules and listed first. Any scanned entry with a bonded address is left out of
 * the second list so no module appears twice. DeviceRow draws every entry.
 */
package ru.garnedex.app.ui.scan

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.util.Log

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.garnedex.app.ble.Uuids
import ru.garnedex.app.ui.components.ChannelAvatar
import ru.garnedex.app.ui.components.MeshBackdrop
import ru.garnedex.app.ui.components.Mono
import ru.garnedex.app.ui.theme.Efir
import ru.garnedex.app.ui.theme.efirBackground

/**
 * Every log line from scanning uses this tag, so logcat can be filtered down to this screen.
 */
private const val TAG = "GARNEDEX-SCAN"

/**
 * Сглаживание RSSI скользящим средним: новое значение входит с весом 1/4,
 * предыдущее сглаженное — с весом 3/4. Без предыдущего берётся новое как есть.
 */
private fun smoothRssi(old: Int?, raw: Int): Int =
    if (old == null) raw else (old * 3 + raw) / 4

/**
 * Any failure message from startScan or onScanFailed lands in error and replaces the status line.
 */
@Composable
fun ScanScreen(onBack: () -> Unit, onPick: (BluetoothDevice) -> Unit) {
    val ctx = LocalContext.current
    // Holds at most one entry per device address, because onFound replaces an existing entry
    // instead of appending. Each change triggers recomposition of the lists below.
    val found = remember { mutableStateListOf<FoundDevice>() }
    var scanning by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Модули, с которыми телефон уже сопряжён, — их можно выбрать сразу.
    val bonded = remember { bondedModules(ctx) }

    // Keyed on Unit, so the scan starts once per visit to the screen. onDispose stops it; without
    // that the radio would keep scanning after the user navigates away.
    DisposableEffect(Unit) {
        // Averaging example: a stored -62 and a new packet of -71 give (-186 + -71) / 4 = -257 /
        // 4. Integer division truncates toward zero, so the row shows -64.
        val callback = startScan(ctx,
            onFound = { dev ->
                // обновляем по адресу, чтобы список не дублировался; RSSI
                // сглаживаем, чтобы отображение не дёргалось от скачков на пакет
                val idx = found.indexOfFirst { it.device.address == dev.device.address }
                if (idx >= 0) found[idx] = dev.copy(rssi = smoothRssi(found[idx].rssi, dev.rssi))
                else found += dev
            },
            onError = { error = it },
        )
        // A null callback means startScan has already reported the reason through onError, so the
        // spinner is not shown.
        scanning = callback != null
        // stopScan needs this exact callback instance, because the scanner identifies the running
        // scan by it.
        onDispose { callback?.let { stopScan(ctx, it) } }
    }

    // The container is transparent so that efirBackground and the backdrop show through the
    // Scaffold.
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletons.title,
                navigationIcon = { IconButton(onBack, content = ComposableSingletons.backIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Efir.bg),
            )
        },
        containerColor = Color.Transparent,
    ) { pad ->
        Box(Modifier.fillMaxSize().efirBackground().padding(pad)) {
            // Drawn before the Column so it stays behind all the text and rows.
            MeshBackdrop(Modifier.fillMaxSize())
            Column(Modifier.fillMaxSize().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (scanning) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = Efir.accent, strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                }
                // Priority is error first, then scanning, then idle. The colour follows the same
                // order: danger, dim, warn.
                Text(
                    text = error ?: if (scanning) "Ищу модуль поблизости…" else "Сканирование не идёт",
                    color = if (error != null) Efir.danger else if (scanning) Efir.fgDim else Efir.warn,
                    fontSize = 14.sp,
                )
            }
            Spacer(Modifier.height(14.dp))
            Text(
                "При первом подключении телефон попросит шестизначный код — он показан на экране " +
                    "модуля. Без кода подключиться к вашему модулю нельзя.",
                color = Efir.fgDim, fontSize = 13.sp, lineHeight = 18.sp,
            )
            Spacer(Modifier.height(16.dp))
            // Уже сопряжённые модули.
            if (bonded.isNotEmpty()) {
                // This header and the "found in the air" header at the end of the block only
                // appear when there are bonded modules. With no bonded modules, the single scanned
                // list has no header.
                Text(
                    "ПОМНИТ ТЕЛЕФОН",
                    color = Efir.fgMute, fontSize = 11.sp, letterSpacing = 1.4.sp,
                    modifier = Modifier.padding(bottom = 4.dp),
                )
                Text(
                    "Эти модули сопряжены в настройках Bluetooth. Это не значит, что " +
                        "приложение с ними связано — нажмите, чтобы подключиться.",
                    color = Efir.fgMute, fontSize = 12.sp,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                // Reading name can throw without the Bluetooth connect permission, so it is
                // wrapped. A failure or a null name falls back to a generic label.
                bonded.forEach { dev ->
                    val label = runCatching { dev.name }.getOrNull() ?: "Модуль"
                    DeviceRow(label, dev.address, "подключить", onClick = { onPick(dev) })
                }
                Spacer(Modifier.height(18.dp))
                Text(
                    "НАЙДЕНЫ В ЭФИРЕ",
                    color = Efir.fgMute, fontSize = 11.sp, letterSpacing = 1.4.sp,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }
            // Addresses of bonded modules. They are used to drop scanned entries that are already
            // shown above.
            val bondedAddrs = bonded.map { it.address }.toSet()
            // Sorting by address keeps row order fixed while RSSI updates replace entries in
            // place. For example, AA:… always stays above BB:… whatever their signal levels.
            found.filter { it.device.address !in bondedAddrs }.sortedBy { it.device.address }.forEach { dev ->
                DeviceRow("${dev.name}", dev.device.address, "${dev.rssi} дБм") { onPick(dev.device) }
            }
            // Tested on the unfiltered list, so the hint shows only while no matching
            // advertisement has arrived at all.
            if (found.isEmpty()) {
                Spacer(Modifier.height(16.dp))
                // The wording depends on whether any bonded module is listed above.
                Text(
                    // Сопряжённый модуль показан выше, его можно выбрать сразу.
                    if (bonded.isEmpty())
                        "Модуль не найден. Проверьте, что он включён и что до него меньше " +
                        "десяти метров."
                    else "В эфире ничего нового. Если модуль уже сопряжён, он не рекламирует " +
                        "себя — выберите его в списке выше.",
                    color = Efir.fgMute, fontSize = 13.sp,
                )
            }
            }
        }
    }
}

/**
 * The modifier order matters. The bottom padding comes before clip, so the gap between rows is not
 * clickable. clip comes before background and clickable, so the fill and the ripple follow the
 * rounded corners. The inner padding comes after clickable, so the whole card responds to taps.
 */
@Composable
private fun DeviceRow(name: String, address: String, trailing: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = 8.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Efir.panel)
            .border(1.dp, Efir.line, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChannelAvatar(icon = "📡", color = Efir.accent, size = 40.dp)
        Spacer(Modifier.width(12.dp))
        // Weight 1 takes the remaining width and pushes the trailing value to the right edge.
        Column(Modifier.weight(1f)) {
            Text(name, color = Efir.fg, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Mono(address, color = Efir.fgMute, size = 11)
        }
        Mono(trailing, color = Efir.accent, size = 12)
    }
}

/**
 * Сопряжённые телефоном модули, отобранные по префиксу имени «GARNEDEX»
 * (без учёта регистра) или «Узел». При любой ошибке возвращается пустой список.
 */
private fun bondedModules(ctx: Context): List<BluetoothDevice> {
    // Without a Bluetooth system service there is nothing to list, so the result is empty.
    val manager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        ?: return emptyList()
    return runCatching {
        // A missing adapter turns into an empty set through orEmpty. Devices without a name are
        // skipped, because they cannot be matched by prefix.
        manager.adapter?.bondedDevices.orEmpty().filter {
            val n = it.name ?: return@filter false
            n.startsWith("GARNEDEX", ignoreCase = true) || n.startsWith("Узел")
        }
    }.getOrElse { emptyList() }
}

/**
 * Runs the checks in order: service, adapter, enabled state, LE scanner. The first failing check
 * reports its message and returns null. On success it returns the live callback, which the caller
 * must later pass to stopScan.
 */
private fun startScan(
    ctx: Context,
    onFound: (FoundDevice) -> Unit,
    onError: (String) -> Unit,
): ScanCallback? {
    val manager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    if (manager == null) { onError("Bluetooth недоступен на этом телефоне"); return null }
    val adapter: BluetoothAdapter? = manager.adapter
    if (adapter == null) { onError("Адаптер Bluetooth не найден"); return null }
    if (!adapter.isEnabled) { onError("Bluetooth выключен — включите его"); return null }
    val scanner = adapter.bluetoothLeScanner
        ?: run { onError("Сканер BLE недоступен"); return null }

    // With CALLBACK_TYPE_ALL_MATCHES this is called for every advertisement, including repeated
    // ones from the same device. That is why ScanScreen updates entries by address.
    val cb = object : ScanCallback() {
        override fun onScanResult(type: Int, result: ScanResult) {
            val record = result.scanRecord
            val advName = record?.deviceName  // рекламируемое имя объявления
            // Имя устройства может быть недоступно (например, без разрешения) —
            // тогда берём рекламируемое имя.
            val name = runCatching { result.device.name }.getOrNull() ?: advName ?: ""
            // UUIDs are turned into strings and compared case-insensitively with the service
            // UUID's string form.
            val services = record?.serviceUuids?.map { it.uuid.toString() } ?: emptyList()
            // Лог в logcat — из него видно, что именно шлёт модуль.
            // Читать: adb logcat -s GARNEDEX-SCAN
            Log.d(TAG, "виден ${result.device.address} «$name» ${result.rssi} дБм uuids=$services")
            // Берём устройство, если в рекламе есть наш сервис-UUID или имя
            // начинается с «GARNEDEX» либо «Узел».
            val ours = services.any { it.equals(Uuids.SERVICE.toString(), ignoreCase = true) } ||
                name.startsWith("GARNEDEX", ignoreCase = true) || name.startsWith("Узел")
            // Non-matching advertisements are still logged above but never reach onFound.
            if (!ours) return
            // An empty name is replaced with a generic label, so the row never shows a blank
            // title.
            onFound(FoundDevice(result.device, name.ifEmpty { "Модуль" }, result.rssi))
        }

        override fun onScanFailed(errorCode: Int) {
            // Codes the when block does not list are shown as their raw number.
            val reason = when (errorCode) {
                1 -> "сканирование уже запущено"
                2 -> "система отклонила регистрацию"
                3 -> "внутренняя ошибка Bluetooth"
                4 -> "телефон не поддерживает такой режим"
                else -> "код $errorCode"
            }
            Log.w(TAG, "сканирование не запустилось: $reason")
            onError("Сканирование не запустилось: $reason")
        }
    }
    // Any Throwable from startScan, for example a security exception when scan permission is
    // missing, becomes an on-screen message and a null result.
    return try {
        // Low-latency mode scans continuously, which gives quick discovery at the cost of battery.
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .build()
        // Без фильтра по UUID: отбор по UUID или имени делается в колбэке.
        scanner.startScan(null, settings, cb)
        Log.d(TAG, "сканирование запущено")
        cb
    } catch (e: Throwable) {
        onError("Не удалось запустить сканирование: ${e.message}")
        null
    }
}

/**
 * Returns quietly if the service, adapter or scanner is gone. Any exception from stopScan is
 * swallowed, because this only runs while the screen is being disposed.
 */
private fun stopScan(ctx: Context, callback: ScanCallback) {
    val manager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return
    runCatching {
        manager.adapter?.bluetoothLeScanner?.stopScan(callback)
    }
}
