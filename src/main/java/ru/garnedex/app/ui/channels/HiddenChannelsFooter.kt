package ru.garnedex.app.ui.channels

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garnedex.app.ui.theme.Efir

/**
 * Footer line under the list, showing how many channels the user has hidden.
 */
private class HiddenChannelsFooter(private val hiddenChannels: Set<Int>) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        if (p3 and 17 == 16 && p2.skipping) {
            p2.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-1565464767, p3, -1, "ru.garnedex.app.ui.channels.ChannelsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChannelsScreen.kt:129)")
        }
        // The count is hiddenChannels.size; three hidden numbers read "Убрано каналов: 3". Being a
        // Set, repeats never inflate it.
        Text("Убрано каналов: ${hiddenChannels.size} · вернуть в настройках", Modifier.padding(start = 18.dp, top = 10.dp), Efir.fgMute, 12.sp)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
