package ru.garnedex.app.ui.channels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.garnedex.app.proto.Channels
import ru.garnedex.app.ui.theme.Efir

/**
 * Row for channel 1, which is always subscribed, so it offers no real mute or hide action.
 */
@Composable
internal fun LazyItemScope.PinnedChannelItem(
    lastTexts: Map<String, String>,
    unread: Map<String, Int>,
    onOpen: (Int, Int) -> Unit,
) {
    // Throws if Channels has no entry for number 1; the row cannot be drawn without it.
    val con = Channels.byNumber(1)!!
    val row = ChatRow(con.n, 0, con.icon, con.title, "подписан всегда · отключить нельзя", false, false, Efir.danger)
    // Keys are "<channel>:<group>". The pinned channel uses group 0, so its preview and unread
    // count are stored under "1:0".
    val key = "1:0"
    // Both row actions are no-ops for the always-subscribed channel; remembered once.
    val onMute = remember { {} }
    val onLongPress = remember { {} }
    // A missing unread entry shows as 0. Muted and the menu are fixed to false here, and clicks
    // go straight to onOpen.
    ChatRowItem(row, lastTexts[key], unread[key] ?: 0, false, false, onOpen, onMute, onLongPress)
}
