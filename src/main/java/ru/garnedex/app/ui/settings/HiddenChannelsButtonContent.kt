/*
 * Renders a button label that shows how many entries the hidden set holds, in parentheses; an
 * empty set shows (0).
 */
package ru.garnedex.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.HiddenChannelsButtonContent(hidden: Set<Int>) {
    Text("Вернуть все (${hidden.size})")
}
