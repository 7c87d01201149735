/*
 * Dismiss button for the reboot prompt; a click only sets askReboot to false, closing the prompt
 * without invoking any reboot action.
 */
package ru.garnedex.app.ui.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RebootDismissButton(askReboot: MutableState<Boolean>) {
    TextButton(onClick = { askReboot.value = false }) {
        Text("Отмена")
    }
}
