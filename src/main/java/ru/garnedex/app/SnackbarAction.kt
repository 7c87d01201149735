package ru.garnedex.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.garnedex.app.ui.EfirViewModel

/**
 * Bundles the callback arguments into a function object, so the action can be handed over and run
 * later.
 */
class SnackbarAction(
    @JvmField val viewModel: EfirViewModel,
    @JvmField val index: Int,
    @JvmField val scope: CoroutineScope,
    @JvmField val state: MutableState<*>,
    @JvmField val snackbar: SnackbarHostState,
) : () -> Any? {

    override fun invoke(): Any? = onSnackbarAction(viewModel, index, scope, state, snackbar)
}

/**
 * Block action of the peer dialog: closes the dialog, blocks the node and shows the blocked
 * snackbar.
 */
internal fun onSnackbarAction(
    viewModel: EfirViewModel,
    index: Int,
    scope: CoroutineScope,
    state: MutableState<*>,
    snackbar: SnackbarHostState,
): Any? {
    @Suppress("UNCHECKED_CAST")
    (state as MutableState<Int?>).value = null
    viewModel.block(index)
    return scope.launch { showBlockedSnackbar(snackbar) }
}
