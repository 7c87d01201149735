/*
 * Confirm button for a reboot prompt whose visibility askReboot holds; a click hides the prompt
 * and then runs onReboot.
 */
package ru.garnedex.app.ui.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RebootConfirmButton(onReboot: () -> Unit, askReboot: MutableState<Boolean>) {
    TextButton(onClick = {
        askReboot.value = false
        onReboot()
    }) {
        Text("Перезагрузить")
    }
}
