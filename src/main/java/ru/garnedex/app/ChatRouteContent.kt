/*
 * Collects the chat-related flows of the view model as Compose state and passes them, along with
 * module status and the open group's name, to ChatScreen. The callbacks forward send, geo and SOS
 * actions to the view model or pop the back stack. Two of them write into states owned outside
 * this class: mapFocus, which MapRouteContent reads, and peerMenu.
 */
package ru.garnedex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.garnedex.app.ble.ModuleStatus
import ru.garnedex.app.data.EfirGroup
import ru.garnedex.app.ui.EfirViewModel
import ru.garnedex.app.ui.chat.ChatScreen

/** Экран ленты чата. [peerMenu] получает id узла, выбранного в меню собеседника. */
class ChatRouteContent(
    private val vm: EfirViewModel,
    private val nav: NavHostController,
    private val snackbar: SnackbarHostState,
    private val groups: State<List<EfirGroup>>,
    private val status: State<ModuleStatus>,
    private val mapFocus: MutableState<Pair<Double, Double>?>,
    private val peerMenu: MutableState<Int?>
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Each collectAsState subscription makes Content recompose when its flow emits, so
        // ChatScreen gets the current messages, channel, group and position.
        val messages by vm.messages.collectAsState()
        val nodeNames by vm.nodeNames.collectAsState()
        val ch by vm.openChannel.collectAsState()
        val gid by vm.openGroup.collectAsState()
        val ownPos by vm.position.collectAsState()
        val sendError by vm.sendError.collectAsState()
        // Ошибка отправки показывается снекбаром; эффект перезапускается при смене значения.
        LaunchedEffect(sendError) {
            // Null means there is no pending error. showSnackbar suspends until the snackbar is
            // dismissed, so the error is cleared only after it has been shown. The reset to null
            // then restarts the effect, which does nothing.
            sendError?.let {
                snackbar.showSnackbar(it)
                vm.clearSendError()
            }
        }
        // Looks up the open group's display name. It is null when gid matches no loaded group, for
        // example gid 7 when the groups hold ids 1 and 2.
        val gname = groups.value.firstOrNull { it.id == gid }?.name
        // remember keeps each callback the same object across recompositions, keyed on the object
        // it calls, so ChatScreen is not handed new lambdas on every state change.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        val onSend: (String) -> Unit = remember(vm) { { t: String -> vm.send(t) } }
        val onSendGeo: () -> Unit = remember(vm) { { vm.sendGeo() } }
        val onSos: () -> Unit = remember(vm) { { vm.sos() } }
        // The coordinates are stored before navigating, so the map route finds the focus point in
        // mapFocus when it first composes.
        val onMapFocus = remember(nav) { { lat: Double, lon: Double ->
            mapFocus.value = lat to lon
            nav.navigate("map")
        } }
        // Колбэк только записывает id узла в состояние меню собеседника.
        val onPeerMenu = remember { { nodeId: Int -> peerMenu.value = nodeId } }
        // Reading status.value here ties recomposition to module status. The transport label, send
        // block reason and byte limit are recomputed by direct view-model calls on each
        // recomposition.
        ChatScreen(
            channel = ch,
            groupName = gname,
            messages = messages,
            nodeNames = nodeNames,
            connected = status.value.connected,
            battery = status.value.battery,
            rssi = status.value.lastRssi,
            transportLabel = vm.transportLabel(),
            sendBlockReason = vm.sendBlockReason(),
            maxBytes = vm.maxTextBytes(),
            hasOwnPosition = ownPos != null,
            onBack = onBack,
            onSend = onSend,
            onSendGeo = onSendGeo,
            onSos = onSos,
            onShowOnMap = onMapFocus,
            onPeerMenu = onPeerMenu
        )
    }
}
