package ru.garnedex.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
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
