package ru.garnedex.app.ui.channels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ru.garnedex.app.data.EfirGroup

private class ItemContentLambda(
    private val items: List<EfirGroup>,
    private val lastTexts: Map<String, String?>,
    private val unread: Map<String, Int>,
    private val isMuted: (Int, Int) -> Boolean,
    private val onOpen: (Int, Int) -> Unit,
    private val onToggleMute: (Int, Int) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Draws one private-group row for index p2, always under channel 26.
     */
    override fun invoke(
        p1: LazyItemScope,
        p2: Int,
        p3: Composer,
        p4: Int,
    ) {
        var p4 = p4
        sourceInformation(p3, "C152@7074L22:LazyDsl.kt#428nma")
        // Only compares p1 when the caller left its flag bits unset: 4 means changed, 2 means
        // unchanged. The index p2 uses 0x20 and 0x10 the same way.
        if (p4 and 0x6 == 0) {
            p4 = p4 or if (p3.changed(p1))
                4
            else
                2
        }
        if (p4 and 0x30 == 0) {
            p4 = p4 or if (p3.changed(p2))
                0x20
            else
                0x10
        }
        // Skipping needs the masked flags to equal 0x92 exactly, which includes both p1 and p2
        // marked unchanged.
        if (p4 and 0x93 == 0x92 && p3.skipping) {
            p3.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, p4, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // p2 must be a valid index into items.
            val group = items[p2]
            p3.startReplaceGroup(-756589013)
            // Private groups are shown on channel 26, keyed "26:<group id>".
            val row = ChatRow(26, group.id, "🔐", group.name, if (group.etherOnly) "приватная · только эфир" else "приватная · с выходом в интернет", false, true)
            val key = "26:${group.id}"
            p3.startReplaceGroup(1361082644)
            // Rebuilds the mute action when onToggleMute or the group changes, so it never toggles
            // a stale group id.
            val invalid = p3.changed(onToggleMute) or p3.changed(group)
            var onMute = p3.rememberedValue()
            if (invalid || onMute === Composer.Empty) {
                onMute = { onToggleMute(26, group.id) }
                p3.updateRememberedValue(onMute)
            }
            p3.endReplaceGroup()
            // Group rows pass true in the pinned slot, take mute state from isMuted(26, id), and
            // get no long-press action.
            ChatRowItem(row, lastTexts[key], unread[key] ?: 0, isMuted(26, group.id), true, onOpen, onMute as () -> Unit, null, p3, 12607488)
            p3.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
