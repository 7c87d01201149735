/*
 * Shows the list of direct-message threads, with node names from the view model. Choosing a thread
 * selects it in the view model and opens the chat route, and back pops the stack.
 */
package ru.garnedex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.garnedex.app.ui.EfirViewModel
import ru.garnedex.app.ui.dm.DmScreen

/** Экран списка ЛС-диалогов. */
class DmRouteContent(
    private val vm: EfirViewModel,
    private val nav: NavHostController
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val threads by vm.dmThreads.collectAsState()
        val nodeNames by vm.nodeNames.collectAsState()
        // openDm runs before navigate, so its changes to view-model state are in place when the
        // chat route first collects its flows.
        val onOpen = remember(vm, nav) { { nodeId: Int ->
            vm.openDm(nodeId)
            nav.navigate("chat")
        } }
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        DmScreen(threads, nodeNames, onOpen, onBack)
    }
}
