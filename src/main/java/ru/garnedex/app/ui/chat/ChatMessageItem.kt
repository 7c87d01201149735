package ru.garnedex.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlin.jvm.internal.Ref
import ru.garnedex.app.data.MessageEntity

@Composable
fun LazyItemScope.ChatMessageItem(
    index: Int,
    messages: List<MessageEntity>,
    lastDay: Ref.ObjectRef<String>,
    nodeNames: Map<Int, String>,
    onGeoClick: (Double, Double) -> Unit,
    onPeerClick: (Int) -> Unit,
) {
    val m = messages[index]
    val label = dayLabel(m.ts)
    // Insert a day divider whenever the day differs from the previously composed message
    if (label != lastDay.element) {
        // Stored so later items with the same day label skip the divider.
        lastDay.element = label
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
