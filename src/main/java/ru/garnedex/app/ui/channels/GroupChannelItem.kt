package ru.garnedex.app.ui.channels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.garnedex.app.data.EfirGroup
import ru.garnedex.app.proto.Proto

/**
 * Draws one private-group row for [index], always under channel 26.
 */
@Composable
internal fun LazyItemScope.GroupChannelItem(
    items: List<EfirGroup>,
    index: Int,
    lastTexts: Map<String, String?>,
    unread: Map<String, Int>,
    isMuted: (Int, Int) -> Boolean,
    onOpen: (Int, Int) -> Unit,
    onToggleMute: (Int, Int) -> Unit,
) {
    // index must be a valid index into items.
    val group = items[index]
    // Private groups are shown on channel 26, keyed "26:<group id>".
    val row = ChatRow(Proto.CH_GROUP, group.id, "🔐", group.name, if (group.etherOnly) "приватная · только эфир" else "приватная · с выходом в интернет", false, true)
    val key = "${Proto.CH_GROUP}:${group.id}"
    // Rebuilds the mute action when onToggleMute or the group changes, so it never toggles
    // a stale group id.
    val onMute = remember(onToggleMute, group) { { onToggleMute(Proto.CH_GROUP, group.id) } }
    // Group rows take mute state from isMuted(26, id), keep the menu for mute only, and get no
    // hide action.
    ChatRowItem(row, lastTexts[key], unread[key] ?: 0, isMuted(Proto.CH_GROUP, group.id), true, onOpen, onMute, null)
}
