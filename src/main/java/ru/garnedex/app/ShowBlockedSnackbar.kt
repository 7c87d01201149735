/*
 * Snackbar: blocked, though distress signals keep arriving; suspends until dismissed.
 */
package ru.garnedex.app

import androidx.compose.material3.SnackbarHostState

suspend fun showBlockedSnackbar(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("Заблокирован. Сигналы бедствия продолжат приходить.")
}
