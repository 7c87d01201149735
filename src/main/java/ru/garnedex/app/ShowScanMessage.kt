/*
 * Shows msg as a snackbar, or a not-an-invitation fallback when null.
 */
package ru.garnedex.app

import androidx.compose.material3.SnackbarHostState

suspend fun showScanMessage(snackbar: SnackbarHostState, msg: String?) {
    snackbar.showSnackbar(
        msg ?: "Это не приглашение ЭФИРНЕТ"
    )
}
