package ru.garnedex.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import ru.garnedex.app.ui.EfirViewModel

/** Показать ошибку отправки (если есть) через Snackbar и затем сбросить состояние. */
private suspend fun showSendError(
    sendErr: State<String?>,
    snackbar: SnackbarHostState,
    viewModel: EfirViewModel,
) {
    val err = sendErr.value
    if (err != null) {
        // showSnackbar suspends until the snackbar is dismissed, so the error is cleared only
        // afterwards.
        snackbar.showSnackbar(err)
        viewModel.clearSendError()
    }
}
