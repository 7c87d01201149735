/*
 * Builds the chat screen's top bar: a translucent column with a transparent TopAppBar above a
 * divider line. ChatScreenHeader passes its parameters on to three slots: the title with its
 * status line, the back button and the SOS action. The status line picks one of four texts from
 * the channel, the connection state and the signal level. The SOS button shows only outside the
 * alarm channel.
 */
package ru.garnedex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import ru.garnedex.app.ui.components.Mono
import ru.garnedex.app.ui.components.SosButton
import ru.garnedex.app.ui.theme.Efir

@Composable
fun ChatScreenHeader(
    title: String,
    channel: Int,
    accent: Color,
    online: Boolean,
    modeLabel: String,
    battery: Int,
    rssi: Int,
    onBack: () -> Unit,
    isSosChannel: Boolean,
    onSos: () -> Unit,
) {
    // The column paints the 94%-opaque background, and the app bar's container is transparent, so
    // this background shows through behind the title and icons.
    Column(
        modifier = Modifier.background(Efir.bg.copy(alpha = 0.94f)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TopAppBar(
            title = {
                ChatScreenTitle(
                    title = title,
                    channel = channel,
                    accent = accent,
                    online = online,
                    modeLabel = modeLabel,
                    battery = battery,
                    rssi = rssi,
                )
            },
            navigationIcon = {
                ChatScreenNavigationIcon(onBack = onBack)
            },
            actions = {
                ChatScreenActions(isSosChannel = isSosChannel, onSos = onSos)
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Transparent,
            ),
        )
        // The divider sits below the app bar and separates the header from the message list.
        HorizontalDivider(color = Efir.line)
    }
}

/** Заголовок чата: название в цвет канала и строка связи — путь, заряд модуля, сигнал. */
@Composable
fun ChatScreenTitle(
    title: String,
    channel: Int,
    accent: Color,
    online: Boolean,
    modeLabel: String,
    battery: Int,
    rssi: Int,
) {
    Column {
        // One line with an ellipsis keeps a long chat title from pushing the status line down.
        Text(title, color = accent, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        Mono(
            when {
                // The checks run in order, so the alarm channel shows its fixed label even while
                // the link is offline.
                channel == 1 -> "Канал тревоги"
                // While reconnecting, the battery and signal are hidden because they may be stale.
                !online -> "$modeLabel · переподключается"
                // rssi 0 — уровня ещё нет, его не пишем.
                rssi == 0 -> "$modeLabel · батарея $battery%"
                else -> "$modeLabel · батарея $battery% · $rssi дБм"
            },
            Efir.fgMute, 11,
        )
    }
}

@Composable
fun ChatScreenNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack, content = ComposableSingletonsChatScreen.backIcon)
}

/** Компактная кнопка SOS — во всех чатах, кроме самого канала тревоги. */
@Composable
fun ChatScreenActions(isSosChannel: Boolean, onSos: () -> Unit) {
    if (!isSosChannel) SosButton(onSos, compact = true)
}
