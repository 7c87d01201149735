/*
 * Draws the main chat list: a transparent Scaffold laid over a mesh backdrop, with a module status
 * header on top, a bottom navigation bar, and a lazy list of the pinned channel, then groups, then
 * the remaining channels. ChannelsScreen keeps no state of its own. Every value arrives as a
 * parameter and every action goes back out through a callback, so mutes and hides only show up
 * once the caller recomposes with new maps and sets. Last texts and unread counts are looked up by
 * a "channel:group" string key, with group 0 for plain channels. ChatRowItem holds the only local
 * state, which is whether its long-press menu is open.
 */
package ru.garnedex.app.ui.channels

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Diversity3
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garnedex.app.data.CryptoNetwork
import ru.garnedex.app.data.EfirGroup
import ru.garnedex.app.proto.ChannelDef
import ru.garnedex.app.proto.Channels
import ru.garnedex.app.ui.components.ChannelAvatar
import ru.garnedex.app.ui.components.GlowCard
import ru.garnedex.app.ui.components.Mono
import ru.garnedex.app.ui.components.MeshBackdrop
import ru.garnedex.app.ui.components.StatusDot
import ru.garnedex.app.ui.theme.Efir
import ru.garnedex.app.ui.theme.efirBackground
import ru.garnedex.app.ui.theme.glow

/**
 * Builds a ChatRow from a channel definition. The fallback subtitle is chosen by priority: an
 * encrypted channel gets the key-needed text even if it is also noRelay, a noRelay channel gets
 * the direct-range text, and every other channel is open.
 */
private fun rowFor(c: ChannelDef) = ChatRow(
    channel = c.n, icon = c.icon, title = c.title,
    subtitle = when {
        c.encrypted -> "шифрованный · нужен ключ"
        c.noRelay -> "только прямая слышимость"
        else -> "открытый"
    },
    encrypted = c.encrypted
)

/** Список чатов — главный экран: общая, группы и каналы в одном списке, раздел — плашкой;
 *  зашифрованная строка помечена замочком. Строка состояния модуля + быстрые действия — над списком. */
@Composable
fun ChannelsScreen(
    moduleName: String, online: Boolean, battery: Int, neighbors: Int,
    externalPower: Boolean, network: CryptoNetwork?,
    groups: List<EfirGroup>,
    lastTexts: Map<String, String>,
    unread: Map<String, Int>,
    showHidden: Boolean, hiddenChannels: Set<Int>,
    isMuted: (Int, Int) -> Boolean,
    onToggleMute: (Int, Int) -> Unit,
    onHideChannel: (Int) -> Unit,
    onOpen: (Int, Int) -> Unit,
    onScan: () -> Unit, onDm: () -> Unit, onMap: () -> Unit, onNetworks: () -> Unit, onGroups: () -> Unit, onSettings: () -> Unit
) {
    // The Box stacks MeshBackdrop under the Scaffold. Only the Scaffold's transparent
    // containerColor lets the backdrop show through behind the header.
    Box(Modifier.fillMaxSize().efirBackground(), contentAlignment = Alignment.TopStart) {
        // The backdrop covers only the top 190dp, so the list below sits on the plain
        // efirBackground.
        MeshBackdrop(Modifier.fillMaxWidth().height(190.dp))
        Scaffold(
            topBar = { Header(moduleName, online, battery, externalPower, neighbors, network, onScan, onSettings) },
            bottomBar = { BottomBar(onDm, onMap, onGroups, onNetworks) },
            containerColor = Color.Transparent
        ) { pad ->
            LazyColumn(Modifier.fillMaxSize().padding(pad)) {
                // Sections always appear in this order: pinned channel, groups, channels.
                item { SectionLabel("Общие") }
                // Общая — канал 1.
                item { PinnedChannelItem(lastTexts, unread, onOpen) }

                // The whole group section, label included, is left out when there are no groups.
                // Each item gets the full list plus its index.
                if (groups.isNotEmpty()) {
                    item { SectionLabel("Группы и чаты") }
                    items(groups.size) { i ->
                        GroupChannelItem(groups, i, lastTexts, unread, isMuted, onOpen, onToggleMute)
                    }
                }

                item { SectionLabel("Каналы") }
                // Общую показываем выше, в «Общих» — здесь её нет. Скрытые убираем.
                val visible = Channels.ALL.filter { (showHidden || !it.hidden) && it.n !in hiddenChannels && it.n != 1 }
                // Channel 1 is always dropped here because it is pinned above. A channel listed in
                // hiddenChannels is dropped even when showHidden is true. A definition flagged
                // hidden appears only when showHidden is set. Rows use group 0 in their keys.
                // menuEnabled is false for channel 0, so long-pressing it opens nothing.
                items(visible) { c ->
                    ChatRowItem(
                        rowFor(c), subtitle = lastTexts["${c.n}:0"], unreadCount = unread["${c.n}:0"] ?: 0, muted = isMuted(c.n, 0), menuEnabled = c.n != 0,
                        onOpen = onOpen, onToggleMute = ChannelMuteAction(onToggleMute, c), onHide = HideChannelAction(onHideChannel, c)
                    )
                }
                // The footer appears only when at least one channel has been hidden, and it
                // receives the whole set.
                if (hiddenChannels.isNotEmpty()) item { HiddenChannelsFooter(hiddenChannels) }
                // Trailing space so the last row is not flush against the bottom bar.
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
    }
}

/**
 * Labels are uppercased here, so callers pass them in normal case.
 */
@Composable private fun SectionLabel(text: String) =
    Text(text.uppercase(), modifier = Modifier.padding(start = 18.dp, top = 18.dp, bottom = 6.dp),
        color = Efir.fgMute, fontSize = 11.sp, letterSpacing = 1.6.sp)

/**
 * Draws one list row: avatar, title, subtitle, a mute mark, then either an unread badge or a
 * channel number, plus a long-press menu. The row counts as highlighted when unreadCount is above
 * zero. Passing null for onHide removes the hide entry from the menu.
 */
@Composable
internal fun ChatRowItem(
    row: ChatRow, subtitle: String?, unreadCount: Int, muted: Boolean, menuEnabled: Boolean,
    onOpen: (Int, Int) -> Unit, onToggleMute: () -> Unit, onHide: (() -> Unit)?
) {
    // The menu flag is remembered for each row's composition, so only one row's menu opens per
    // long press. Both menu items reset it before calling out.
    var menu by remember { mutableStateOf(false) }
    // A row whose accent equals Efir.fg borrows Efir.accent instead, so the gradient and badge
    // never take the plain text color.
    val highlighted = unreadCount > 0
    // Строка с непрочитанным подсвечивается градиентом в собственный цвет канала.
    // Без непрочитанного — обычная строка.
    val accent = if (row.accent != Efir.fg) row.accent else Efir.accent
    // Opening passes both channel and groupId, which lets group rows and channel rows share one
    // callback.
    val clickMod = Modifier.combinedClickable(onClick = { onOpen(row.channel, row.groupId) },
        onLongClick = { if (menuEnabled) menu = true })
    val backdrop = if (highlighted)
        Modifier.background(androidx.compose.ui.graphics.Brush.horizontalGradient(
            listOf(accent.copy(alpha = 0.14f), Color.Transparent)))
    else Modifier
    // Order of modifiers matters: clickable and background come before padding, so the click area
    // and the gradient both cover the padded edges.
    Row(
        Modifier.fillMaxWidth()
            .then(clickMod)
            .then(backdrop)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ChannelAvatar(row.icon, row.accent)
        Spacer(Modifier.width(12.dp))
        // Subtitle colour by priority: highlighted rows use fg, a real last message uses fgDim,
        // and the fallback description uses fgMute.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    row.title, color = Efir.fg,
                    fontSize = 15.sp, fontWeight = if (highlighted) FontWeight.Bold else FontWeight.SemiBold
                )
                // The spacer and the lock both depend on encrypted. They are two separate ifs on
                // one line.
                if (row.encrypted) Spacer(Modifier.width(6.dp)); if (row.encrypted) Text("🔒", fontSize = 11.sp)
            }
            // В подзаголовке — последнее сообщение, если оно есть.
            Text(subtitle ?: row.subtitle,
                color = when { highlighted -> Efir.fg; subtitle != null -> Efir.fgDim; else -> Efir.fgMute },
                fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The mute mark is drawn whether or not the row has unread messages.
        if (muted) Text("🔕", fontSize = 12.sp, modifier = Modifier.padding(end = 6.dp))
        // The count is capped for display, so 150 shows as "99+" and 7 shows as "7". Muted rows
        // get a line-coloured badge with fg text in place of the accent badge with dark text.
        if (highlighted) {
            // Плашка непрочитанных — в цвет канала; у заглушённых — цвета линии.
            val label = if (unreadCount > 99) "99+" else unreadCount.toString()
            Text(label,
                modifier = Modifier.clip(RoundedCornerShape(11.dp)).background(if (muted) Efir.line else accent)
                    .padding(horizontal = 7.dp, vertical = 1.dp),
                fontSize = 12.sp, fontWeight = FontWeight.Bold,
                color = if (muted) Efir.fg else Color(0xFF04121B))
        } else if (row.channel != 1) {
            // Номер канала; у «Общей» (канал 1) ничего не пишем. Счётчик непрочитанных имеет приоритет.
            Mono("CH${row.channel}", Efir.fgMute, 10)
        }
        // The menu is composed inside the Row, so it opens anchored to this row.
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            DropdownMenuItem(
                text = { Text(if (muted) "Включить звук" else "Не беспокоить 🔕") },
                onClick = { menu = false; onToggleMute() }
            )
            if (onHide != null) DropdownMenuItem(
                text = { Text("Скрыть") }, onClick = { menu = false; onHide() }
            )
        }
    }
    // The divider starts 70dp in from the row's start and is drawn for every row, including the
    // last.
    HorizontalDivider(
        Modifier.padding(start = 70.dp),
        color = Efir.line.copy(alpha = 0.5f)
    )
}

/**
 * Header made of the title bar with scan and settings buttons, followed by a GlowCard showing the
 * module status and, when present, the crypto network.
 */
@Composable
private fun Header(moduleName: String, online: Boolean, battery: Int, externalPower: Boolean, neighbors: Int,
                   network: CryptoNetwork?, onScan: () -> Unit, onSettings: () -> Unit) {
    Column(Modifier.statusBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp), verticalArrangement = Arrangement.Top) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Светящаяся точка-знак перед названием.
            Box(Modifier.size(14.dp).glow(Efir.accent, 12.dp, 0.5f).background(Efir.accent, CircleShape))
            Spacer(Modifier.width(10.dp))
            Text("ЭФИРНЕТ", color = Efir.fg, fontSize = 17.sp,
                fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp)
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onScan) { Icon(Icons.Filled.Bluetooth, "Поиск мишек", tint = Efir.accent) }
            IconButton(onClick = onSettings) { Icon(Icons.Filled.Settings, "Настройки", tint = Efir.fgDim) }
        }
        Spacer(Modifier.height(8.dp))
        // The card accent switches to accent2 whenever a network is set. online is passed
        // positionally as the card's third argument.
        GlowCard(
            modifier = Modifier,
            accent = if (network != null) Efir.accent2 else Efir.accent,
            online
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StatusDot(online)
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    // When online, an empty module name falls back to a generic label. When
                    // offline, the name is ignored.
                    Text(
                        if (online) moduleName.ifEmpty { "Модуль чрезвычайной связи" } else "Модуль не подключён",
                        color = Efir.fg, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
                    )
                    // Status line has three cases. Offline shows a hint to tap Bluetooth. On
                    // external power the battery percent is left out. Otherwise it shows battery
                    // and neighbours, for example "батарея 80% · соседей 3".
                    Mono(
                        if (!online) "нажмите значок Bluetooth"
                        else if (externalPower) "внешнее питание · соседей $neighbors"
                        else "батарея $battery% · соседей $neighbors",
                        Efir.fgMute, 11
                    )
                }
                // The network column is drawn only when network is non-null. The frequency is
                // formatted to three decimals with the default locale, so the decimal separator
                // follows the device locale.
                if (network != null)
                Column(horizontalAlignment = Alignment.End) {
                    Text("КРИПТОСЕТЬ", color = Efir.accent2, fontSize = 9.sp, letterSpacing = 1.2.sp)
                    Mono("${network.name} · ${"%.3f".format(network.frequency)}", Efir.accent2, 11)
                }
            }
        }
    }
}

/**
 * Bottom navigation for the chats screen.
 */
@Composable
private fun BottomBar(onDm: () -> Unit, onMap: () -> Unit, onGroups: () -> Unit, onNetworks: () -> Unit) =
    NavigationBar(containerColor = Efir.bg2, contentColor = Efir.fg) {
        val colors = NavigationBarItemDefaults.colors(
            selectedIconColor = Efir.accent, selectedTextColor = Efir.accent,
            indicatorColor = Efir.accent.copy(alpha = 0.12f),
            unselectedIconColor = Efir.fgMute, unselectedTextColor = Efir.fgMute
        )
        // Chats is the current screen, so its item is always selected and its click does nothing.
        NavigationBarItem(selected = true, onClick = {},
            icon = { Icon(Icons.Filled.Forum, null) }, label = { Text("Чаты") }, colors = colors)
        // This item and the ones after it are never selected here, so only their unselected
        // colours are set.
        NavigationBarItem(selected = false, onClick = onDm,
            icon = { Icon(Icons.Filled.Inbox, null) }, label = { Text("Сообщения") }, colors = NavigationBarItemDefaults.colors(
                unselectedIconColor = Efir.fgMute, unselectedTextColor = Efir.fgMute))
        NavigationBarItem(selected = false, onClick = onMap,
            icon = { Icon(Icons.Filled.Map, null) }, label = { Text("Карта") }, colors = NavigationBarItemDefaults.colors(
                unselectedIconColor = Efir.fgMute, unselectedTextColor = Efir.fgMute))
        NavigationBarItem(selected = false, onClick = onGroups,
            icon = { Icon(Icons.Filled.Diversity3, null) }, label = { Text("Группы") }, colors = NavigationBarItemDefaults.colors(
                unselectedIconColor = Efir.fgMute, unselectedTextColor = Efir.fgMute))
        NavigationBarItem(selected = false, onClick = onNetworks,
            icon = { Icon(Icons.Filled.Tag, null) }, label = { Text("Сети") }, colors = NavigationBarItemDefaults.colors(
                unselectedIconColor = Efir.fgMute, unselectedTextColor = Efir.fgMute))
    }
