package ru.garnedex.app.ui.channels

import androidx.compose.runtime.Composer
import ru.garnedex.app.data.CryptoNetwork
import ru.garnedex.app.data.EfirGroup

/**
 * Holds every argument of ChannelsScreenContent so the screen can be drawn again later with the
 * same inputs. The three changed values are replayed as captured, except for one bit in changed1.
 */
internal class ChannelsScreenContentLambda(
    private val title: String,
    private val expanded: Boolean,
    private val unreadCount: Int,
    private val hiddenCount: Int,
    private val isLoading: Boolean,
    private val network: CryptoNetwork,
    private val groups: List<EfirGroup>,
    private val lastTexts: Map<String, String>,
    private val unread: Map<String, Int>,
    private val showHidden: Boolean,
    private val hiddenChannels: Set<Int>,
    private val onOpen: (Int, Int) -> Unit,
    private val onToggleMute: (Int, Int) -> Unit,
    private val onHideChannel: (Int) -> Unit,
    private val isMuted: (Int, Int) -> Boolean,
    private val onBack: () -> Unit,
    private val onSearch: () -> Unit,
    private val onSettings: () -> Unit,
    private val onAddChannel: () -> Unit,
    private val onRefresh: () -> Unit,
    private val onMore: () -> Unit,
    private val changed1: Int,
    private val changed2: Int,
    private val changed3: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // Sets the lowest bit of changed1 on every re-run; changed2 and changed3 pass through
        // untouched.
        ChannelsScreenContent(title, expanded, unreadCount, hiddenCount, isLoading, network, groups, lastTexts, unread, showHidden, hiddenChannels, onOpen, onToggleMute, onHideChannel, isMuted, onBack, onSearch, onSettings, onAddChannel, onRefresh, onMore, p1, changed1 or 1, changed2, changed3)
    }
}
