package ru.garnedex.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.garnedex.app.data.MessageEntity

@Composable
fun LazyItemScope.ChatMessageItem(
    index: Int,
    messages: List<MessageEntity>,
    nodeNames: Map<Int, String>,
    onGeoClick: (Double, Double) -> Unit,
    onPeerClick: (Int) -> Unit,
) {
    val m = messages[index]
    val label = dayLabel(m.ts)
    // A day divider goes above the first message of each day, whatever order items compose in.
    if (index == 0 || label != dayLabel(messages[index - 1].ts)) {
        DayDivider(label)
    }
    // Nodes without a known name show src as eight uppercase hex digits, e.g. 255 gives "000000FF"
    // and -1 gives "FFFFFFFF".
    val author = nodeNames[m.src] ?: "%08X".format(m.src)
    MessageBubble(
        m = m,
        senderName = author,
        onLocationClick = onGeoClick,
        onSenderClick = { onPeerClick(m.src) },
    )
}
