/*
 * Wraps the peer dialog's block action as a no-argument function object. Invoking it clears the
 * open-menu state, blocks the node through the view model and starts the blocked snackbar in a
 * coroutine.
 */
package ru.garnedex.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.garnedex.app.ui.EfirViewModel

class BlockPeerAction(
    @JvmField val viewModel: EfirViewModel,
    @JvmField val nodeId: Int,
    @JvmField val scope: CoroutineScope,
    @JvmField val peerMenu: MutableState<Int?>,
    @JvmField val snackbar: SnackbarHostState,
) : () -> Any? {

    override fun invoke(): Any? = blockPeer(viewModel, nodeId, scope, peerMenu, snackbar)
}

/**
 * Block action of the peer dialog: closes the dialog, blocks the node and shows the blocked
 * snackbar.
 */
internal fun blockPeer(
    viewModel: EfirViewModel,
    nodeId: Int,
    scope: CoroutineScope,
    peerMenu: MutableState<Int?>,
    snackbar: SnackbarHostState,
): Any? {
    peerMenu.value = null
    viewModel.block(nodeId)
    // The launched Job is returned, so the caller gets a handle to the snackbar coroutine without
    // waiting for it to finish.
    return scope.launch { showBlockedSnackbar(snackbar) }
}
