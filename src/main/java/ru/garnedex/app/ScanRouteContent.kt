/*
 * Shows the BLE scan screen. Picking a device asks the view model to connect, starts EfirService
 * as a foreground service and returns to the previous screen.
 */
package ru.garnedex.app

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.garnedex.app.ui.EfirViewModel
import ru.garnedex.app.ui.scan.ScanScreen

/** Экран сканирования BLE-модулей и подключения. */
class ScanRouteContent(
    private val nav: NavHostController,
    private val vm: EfirViewModel,
    private val ctx: Context
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        // ContextCompat.startForegroundService calls startForegroundService on Android 8.0 and
        // later and plain startService before that. The service starts after connect is requested,
        // and the scan screen is popped last.
        val onConnect: (BluetoothDevice) -> Unit = remember(vm, ctx, nav) { { dev: BluetoothDevice ->
            vm.connect(dev)
            ContextCompat.startForegroundService(ctx, Intent(ctx, EfirService::class.java))
            nav.popBackStack()
        } }
        ScanScreen(onBack = onBack, onPick = onConnect)
    }
}
