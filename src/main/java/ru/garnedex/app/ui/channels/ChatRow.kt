/*
 * Immutable model for one channel list row; groupId defaults to 0, locked and encrypted to false,
 * and accent to Efir.accent.
 */
package ru.garnedex.app.ui.channels

import androidx.compose.ui.graphics.Color
import ru.garnedex.app.ui.theme.Efir

data class ChatRow(
    val channel: Int,
    val groupId: Int = 0,
    val icon: String,
    val title: String,
    val subtitle: String,
    val locked: Boolean = false,
    val encrypted: Boolean = false,
    val accent: Color = Efir.accent
)
