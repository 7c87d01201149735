/*
 * Shows one fixed snackbar message and suspends until that snackbar is dismissed.
 */
package ru.garnedex.app

import androidx.compose.material3.SnackbarHostState

class ShowNoModuleSnackbar(private val snackbar: SnackbarHostState) {
    suspend operator fun invoke() { snackbar.showSnackbar("Модуль ещё ни разу не выбирали") }
}
