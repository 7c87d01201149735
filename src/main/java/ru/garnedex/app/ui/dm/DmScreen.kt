package ru.garnedex.app.ui.dm

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garnedex.app.data.MessageEntity
import ru.garnedex.app.ui.chat.dayLabel
import ru.garnedex.app.ui.components.ChannelAvatar
import ru.garnedex.app.ui.theme.Efir
import ru.garnedex.app.ui.theme.efirBackground

/** Список личных диалогов: по строке на собеседника, тап открывает переписку с ним. */
@Composable
fun DmScreen(
    threads: List<MessageEntity>,
    nodeNames: Map<Int, String>,
    onOpen: (Int) -> Unit,
    onBack: () -> Unit,
) {
    Scaffold(
        containerColor = Color.Transparent,
        topBar = {
            TopAppBar(
                title = { Text("Сообщения", color = Efir.fg, fontWeight = FontWeight.SemiBold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Назад", tint = Efir.fg) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Efir.bg),
            )
        },
    ) { pad ->
        if (threads.isEmpty()) {
            Column(Modifier.fillMaxSize().efirBackground().padding(pad).padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Личных сообщений пока нет", color = Efir.fgDim, fontSize = 16.sp)
                Text("Напишите соседу с карты или из ленты канала.", color = Efir.fgMute, fontSize = 13.sp)
            }
            return@Scaffold
        }
        LazyColumn(Modifier.fillMaxSize().efirBackground().padding(pad)) {
            items(threads, key = { it.id }) { m ->
                // Собеседник — отправитель входящего или адресат своего сообщения.
                val peer = if (m.mine) m.dst else m.src
                Row(
                    Modifier.fillMaxWidth().clickable { onOpen(peer) }.padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ChannelAvatar("✉️", Efir.accent2)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(nodeNames[peer] ?: "%08X".format(peer), color = Efir.fg, fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold)
                        Text(
                            when {
                                !m.readable -> "🔒 зашифровано"
                                m.mine -> "вы: ${m.text}"
                                else -> m.text
                            },
                            color = Efir.fgDim, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Text(dayLabel(m.ts), color = Efir.meta, fontSize = 11.sp)
                }
                HorizontalDivider(Modifier.padding(start = 70.dp), color = Efir.line.copy(alpha = 0.5f))
            }
        }
    }
}
