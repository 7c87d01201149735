/*
 * Feeds nodes, alarms and the device's own position from the view model into MapScreen, plus the
 * focus point that the chat screen left in mapFocus. Point sending is offered only while the
 * module is connected. Writing to a node opens a DM chat, and back clears the focus before
 * leaving.
 */
package ru.garnedex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.garnedex.app.ble.ModuleStatus
import ru.garnedex.app.ui.EfirViewModel
import ru.garnedex.app.ui.map.MapScreen

/** Экран карты узлов. [mapFocus] — лат/лон точки, выбранной в ленте. */
class MapRouteContent(
    private val vm: EfirViewModel,
    private val nav: NavHostController,
    private val status: State<ModuleStatus>,
    private val mapFocus: MutableState<Pair<Double, Double>?>
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val nodes by vm.nodes.collectAsState()
        val alarms by vm.alarms.collectAsState()
        val geo by vm.position.collectAsState()
        val connected = status.value.connected
        // Null means no focus point, for example when the map was not reached through a message's
        // show-on-map action.
        val focus = mapFocus.value
        // Отправка точки доступна только при подключённом модуле.
        val onSendPoint: ((Double, Double) -> Unit)? = if (connected) remember(vm) { { lat: Double, lon: Double -> vm.sendPoint(lat, lon) } } else null
        // Same order as in the DM list: the node's thread is selected first, then the chat route
        // is opened.
        val onOpenDm = remember(vm, nav) { { nodeId: Int ->
            vm.openDm(nodeId)
            nav.navigate("chat")
        } }
        // Clearing mapFocus before popping means the next visit that does not set a new point
        // starts without the old one.
        val onBack: () -> Unit = remember(nav) { {
            mapFocus.value = null
            nav.popBackStack()
        } }
        MapScreen(
            nodes = nodes,
            alarms = alarms,
            myPosition = geo,
            focus = focus,
            onSendPoint = onSendPoint,
            onWriteTo = onOpenDm,
            onBack = onBack
        )
    }
}
