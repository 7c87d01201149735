/*
 * Renders the channels list as a navigation destination. Module status, active network, groups,
 * last texts and unread counts come in as constructor State holders, while hidden channels and
 * mutes are collected from the view model inside the composable. ChannelsScreen's callbacks become
 * view-model calls or navigations to fixed routes. The animation scope and back-stack entry passed
 * to invoke are not used.
 */
package ru.garnedex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.garnedex.app.ble.ModuleStatus
import ru.garnedex.app.data.CryptoNetwork
import ru.garnedex.app.data.EfirGroup
import ru.garnedex.app.ui.EfirViewModel
import ru.garnedex.app.ui.channels.ChannelsScreen

/**
 * Holds State objects rather than their values, so each composition reads the current values
 * through the getters below.
 */
internal class ChannelsDestination(
    private val viewModel: EfirViewModel,
    private val navController: NavHostController,
    private val statusState: State<ModuleStatus>,
    private val activeNetState: State<CryptoNetwork?>,
    private val groupsState: State<List<EfirGroup>>,
    private val lastTextsState: State<Map<String, String>>,
    private val unreadState: State<Map<String, Int>>,
) {
    /**
     * Each root getter reads .value only when accessed, so a read inside the composable is tracked
     * and a change to that state recomposes the screen.
     */
    private val rootStatus: ModuleStatus
        get() = statusState.value
    private val rootNetwork: CryptoNetwork?
        get() = activeNetState.value
    private val rootGroups: List<EfirGroup>
        get() = groupsState.value
    private val rootLastTexts: Map<String, String>
        get() = lastTextsState.value
    private val rootUnread: Map<String, Int>
        get() = unreadState.value

    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
    ) {
        val hiddenChannels by viewModel.hiddenChannels.collectAsState()
        // Kept as a State rather than delegated, so the remembered isMuted lambda reads mute.value
        // on each call and sees later changes without being recreated.
        val mute = viewModel.muted.collectAsState()
        // Mute keys are built as "ch:ps", so channel 2 with ps 5 is looked up as "2:5". If the
        // collected set lacks that key, the check falls back to viewModel.isMuted. Hidden channels
        // are passed but showHidden is fixed to false.
        ChannelsScreen(
            moduleName = rootStatus.name,
            online = rootStatus.connected,
            battery = rootStatus.battery,
            neighbors = rootStatus.neighbors,
            externalPower = rootStatus.externalPower,
            network = rootNetwork,
            groups = rootGroups,
            lastTexts = rootLastTexts,
            unread = rootUnread,
            showHidden = false,
            hiddenChannels = hiddenChannels,
            isMuted = remember(mute, viewModel) { { ch: Int, ps: Int ->
                mute.value.contains("$ch:$ps") || viewModel.isMuted(ch, ps)
            } },
            onToggleMute = remember(viewModel) { { ch: Int, ps: Int -> viewModel.toggleMute(ch, ps) } },
            onHideChannel = remember(viewModel) { viewModel::hideChannel },
            onOpen = remember(viewModel, navController) { { ch: Int, ps: Int ->
                viewModel.openChat(ch, ps)
                // openChat runs before navigate, so the selection is already stored in the view
                // model when the chat route is pushed.
                navController.navigate("chat")
            } },
            onScan = remember(navController) { { navController.navigate("scan") } },
            onDm = remember(navController) { { navController.navigate("dm") } },
            onMap = remember(navController) { { navController.navigate("map") } },
            onNetworks = remember(navController) { { navController.navigate("networks") } },
            onGroups = remember(navController) { { navController.navigate("groups") } },
            onSettings = remember(navController) { { navController.navigate("settings") } },
        )
    }
}
