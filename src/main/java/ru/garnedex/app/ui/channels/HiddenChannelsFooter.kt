/*
 * Shows a small note with how many channels are hidden and that settings can restore them.
 */
package ru.garnedex.app.ui.channels

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garnedex.app.ui.theme.Efir

@Composable
internal fun LazyItemScope.HiddenChannelsFooter(hiddenChannels: Set<Int>) {
    // The count is the set size, so an empty set still renders, showing 0.
    Text("Убрано каналов: ${hiddenChannels.size} · вернуть в настройках", Modifier.padding(start = 18.dp, top = 10.dp), Efir.fgMute, 12.sp)
}
