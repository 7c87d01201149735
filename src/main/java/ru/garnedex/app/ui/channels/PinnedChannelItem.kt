package ru.garnedex.app.ui.channels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ru.garnedex.app.proto.Channels
import ru.garnedex.app.ui.theme.Efir

/**
 * Row for channel 1, which is always subscribed, so it offers no real mute or hide action.
 */
private class PinnedChannelItem(
    private val lastTexts: Map<String, String>,
    private val unread: Map<String, Int>,
    private val onOpen: (Int, Int) -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        // (p3 and 17) must equal 16 for a skip, and the composer must allow skipping. Otherwise
        // the row is rebuilt from the captured maps.
        if (p3 and 17 == 16 && p2.skipping) {
            p2.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-464359364, p3, -1, "ru.garnedex.app.ui.channels.ChannelsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChannelsScreen.kt:83)")
        }
        // Throws if Channels has no entry for number 1; the row cannot be drawn without it.
        val con = Channels.byNumber(1)!!
        val row = ChatRow(con.n, 0, con.icon, con.title, "подписан всегда · отключить нельзя", false, false, Efir.danger)
        // Keys are "<channel>:<group>". The pinned channel uses group 0, so its preview and unread
        // count are stored under "1:0".
        val key = "1:0"
        // Both row actions are no-ops for the always-subscribed channel; remembered once.
        p2.startReplaceGroup(1361059344)
        var onMute = p2.rememberedValue()
        if (onMute === Composer.Empty) {
            onMute = {}
            p2.updateRememberedValue(onMute)
        }
        p2.endReplaceGroup()
        p2.startReplaceGroup(1361059760)
        var onLongPress = p2.rememberedValue()
        if (onLongPress === Composer.Empty) {
            onLongPress = {}
            p2.updateRememberedValue(onLongPress)
        }
        p2.endReplaceGroup()
        // A missing unread entry shows as 0. Muted and pinned are fixed to false here, and clicks
        // go straight to onOpen.
        ChatRowItem(row, lastTexts[key], unread[key] ?: 0, isMuted = false, isPinned = false, onClick = onOpen, onMute = onMute as () -> Unit, onLongPress = onLongPress as () -> Unit, p2, 14183424)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
