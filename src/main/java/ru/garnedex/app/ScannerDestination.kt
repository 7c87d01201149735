/*
 * Draws ScannerScreen from three view-model flows and the module status, and sends the start, stop
 * and back actions outward. Each flow is collected as Compose state, so any new mode, rssi or
 * network value recomposes the screen.
 */
package ru.garnedex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.garnedex.app.ble.ModuleStatus
import ru.garnedex.app.ui.EfirViewModel
import ru.garnedex.app.ui.scanner.ScannerScreen

class ScannerDestination(
    private val vm: EfirViewModel,
    private val nav: NavHostController,
    private val statusState: State<ModuleStatus>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val mode by vm.scanMode.collectAsState()
        val rssi by vm.scanRssi.collectAsState()
        val networks by vm.scanNets.collectAsState()
        // hasModule is read from statusState.value.connected on every recomposition, and the
        // chosen mode goes unchanged to vm.startScan.
        ScannerScreen(
            mode = mode, rssi = rssi, nets = networks, hasModule = statusState.value.connected,
            onStart = { m -> vm.startScan(m) },
            onStop = { vm.stopScan() },
            onBack = { nav.popBackStack() },
        )
    }
}
