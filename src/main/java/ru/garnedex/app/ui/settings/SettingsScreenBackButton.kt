/*
 * Icon button showing the filled back arrow; its click handler is onBack itself, passed through
 * unchanged.
 */
package ru.garnedex.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun SettingsScreenBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        // With contentDescription null, accessibility services get no spoken label for this arrow.
        Icon(Icons.Filled.ArrowBack, contentDescription = null)
    }
}
