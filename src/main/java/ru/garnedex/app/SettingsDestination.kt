/*
 * Connects the settings screen to the view model. Three view-model flows are collected into
 * Compose state, and the module status is read from the shared State. Each user action becomes a
 * view-model call, a navigation to another route or a back-stack pop. Reconnect is the only action
 * with a fallback: when the view model reports failure, a no-module snackbar is shown in the
 * shared coroutine scope.
 */
package ru.garnedex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.garnedex.app.ble.ModuleStatus
import ru.garnedex.app.ui.EfirViewModel
import ru.garnedex.app.ui.settings.SettingsScreen

/** Экран настроек: никнейм, мощность, маяк, ключи каналов, пара-код. */
internal class SettingsDestination(
    private val vm: EfirViewModel,
    private val nav: NavHostController,
    private val scope: CoroutineScope,
    private val status: State<ModuleStatus>,
    private val snackbar: SnackbarHostState,
) {
    /**
     * The screen keeps no state of its own, because RootContent builds a new instance on every
     * composition. Settings live in vm and status.
     */
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // These are collected here and not passed down as flows, so SettingsScreen receives plain
        // values and recomposes when power, beacon period or hidden channels change.
        val txPower = vm.txPower.collectAsState()
        val beaconSec = vm.beaconSec.collectAsState()
        val hiddenChannels = vm.hiddenChannels.collectAsState()
        // hasSavedDevice() is called again on each recomposition, while channelPass is passed as a
        // lambda that the screen calls per channel.
        SettingsScreen(
            status = rootStatus(status),
            nickname = vm.nickname,
            onNickname = { vm.nickname = it },
            channelPass = { vm.channelPass(it) },
            onChannelPass = { ch, k -> vm.setChannelPass(ch, k) },
            txPower = txPower.value,
            legalMaxPower = vm.legalMaxPower,
            chipMaxPower = vm.chipMaxPower,
            onTxPower = { vm.setTxPower(it) },
            beaconSec = beaconSec.value,
            onBeacon = { vm.setBeacon(it) },
            hiddenChannels = hiddenChannels.value,
            onShowAllChannels = { vm.showAllChannels() },
            onReboot = { vm.rebootModule() },
            onScanner = { nav.navigate("scanner") },
            onPairCode = { vm.setPairCode(it) },
            hasSavedDevice = vm.hasSavedDevice(),
            onDisconnect = { vm.disconnect() },
            onReconnect = { scope.reconnectOrNotify(vm, snackbar) },
            onFindModule = { nav.navigate("scan") },
            onBack = { nav.popBackStack() },
        )
    }

    /**
     * Reading .value during composition registers the read, so a status change recomposes this
     * screen.
     */
    private fun rootStatus(
        moduleStatus: State<ModuleStatus>,
    ): ModuleStatus = moduleStatus.value

    /**
     * reconnect() is tried synchronously on the click, and a coroutine is started only when it
     * returns false.
     */
    private fun CoroutineScope.reconnectOrNotify(
        model: EfirViewModel,
        snackbar: SnackbarHostState,
    ) {
        if (model.reconnect()) return
        // This is launched because showing a snackbar suspends until it is dismissed, which the
        // click callback cannot wait for.
        launch { ShowNoModuleSnackbar(snackbar)() }
    }

}
