/*
 * Shows a fixed notice that the request was sent and that the other side must be connected to its
 * own module.
 */
package ru.garnedex.app

import androidx.compose.material3.SnackbarHostState

internal suspend fun showNotPairedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(
        message = "Запрос отправлен. Собеседник должен быть подключён к своему модулю.",
    )
}
