/*
 * Renders one chat: a header, the message list or an empty-state hint, and an input bar, for a
 * broadcast channel, a direct chat or a group chat. ChatScreen owns the only local state, which is
 * the draft text and the list scroll position. The draft flows into InputBar, is cut off at the
 * packet's UTF-8 byte limit as the user types, and on send is trimmed, handed to onSend and
 * cleared. The list jumps to the newest message whenever the message count changes. dayLabel turns
 * a timestamp into a Russian day heading.
 */
package ru.garnedex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

import ru.garnedex.app.data.MessageEntity
import ru.garnedex.app.proto.Channels
import ru.garnedex.app.proto.Proto
import ru.garnedex.app.ui.components.MeshBackdrop
import ru.garnedex.app.ui.theme.Efir
import ru.garnedex.app.ui.theme.efirBackground
import ru.garnedex.app.ui.theme.edgeGlow
import ru.garnedex.app.ui.theme.glow

/**
 * Channel 1 is handled as the alarm channel: it gets the danger accent, the SOS header mode and
 * its own empty hint. A non-null groupName replaces the channel title and selects the group hint.
 */
@Composable
fun ChatScreen(
    channel: Int,
    groupName: String?, // не null — групповой чат
    messages: List<MessageEntity>,
    nodeNames: Map<Int, String>,
    connected: Boolean,
    battery: Int,
    rssi: Int,
    transportLabel: String,
    sendBlockReason: String?,
    maxBytes: Int, // лимит UTF-8 байт текста в пакете
    hasOwnPosition: Boolean,
    onBack: () -> Unit,
    onSend: (String) -> Unit,
    onSendGeo: () -> Unit,
    onSos: () -> Unit,
    onShowOnMap: (Double, Double) -> Unit,
    onPeerMenu: (Int) -> Unit = {},
) {
    // The same state object drives the LazyColumn below and the auto-scroll effect, so both see
    // one scroll position.
    val listState = rememberLazyListState()
    // Held with remember, so the draft survives recomposition but not a configuration change.
    var text by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current

    val isDanger = channel == 1
    val accent = if (isDanger) Efir.danger else Efir.accent

    // автоскролл вниз на каждое новое сообщение
    LaunchedEffect(messages.size) {
        // The effect restarts only when the count changes, so a message edited in place does not
        // scroll the list. The empty check keeps lastIndex (-1 on an empty list) out of
        // scrollToItem. The scroll targets the last message, not the trailing spacer.
        if (messages.isNotEmpty()) scope.launch { listState.scrollToItem(messages.lastIndex) }
    }

    Scaffold(
        // панель ввода поднимается над клавиатурой
        modifier = Modifier.imePadding(),
        containerColor = Color.Transparent,
        topBar = {
            ChatScreenHeader(
                title = groupName ?: Channels.title(channel),
                channel = channel,
                accent = accent,
                online = connected,
                modeLabel = transportLabel,
                battery = battery,
                rssi = rssi,
                onBack = onBack,
                isSosChannel = isDanger,
                onSos = onSos,
            )
        },
        bottomBar = {
            InputBar(
                value = text,
                // текст длиннее лимита пакета не принимается
                onValueChange = { if (it.toByteArray(Charsets.UTF_8).size <= maxBytes) text = it },
                blockReason = sendBlockReason,
                hasPosition = hasOwnPosition,
                accent = accent,
                onSend = {
                    if (text.isNotBlank()) {
                        // The byte limit is checked on the untrimmed draft, and trimming only
                        // shortens it, so the sent text always fits maxBytes. For example, with
                        // maxBytes = 200, 100 Cyrillic letters (2 UTF-8 bytes each) is the longest
                        // draft. A 101st letter, or a paste that would go over, leaves text
                        // unchanged. Whitespace-only drafts are never sent.
                        onSend(text.trim()); text = ""; keyboard?.hide()
                    }
                },
                onSendGeo = onSendGeo,
            )
        },
    ) { pad ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .efirBackground()
                .padding(pad),
        ) {
            // Drawn first inside the Box, so the list or the empty state is painted over it.
            MeshBackdrop(Modifier.fillMaxSize())

            if (messages.isEmpty()) {
                EmptyChat(sendBlockReason, emptyHintFor(channel, isGroup = groupName != null))
            } else {
                LazyColumn(Modifier.fillMaxSize(), state = listState) {
                    // Each row gets the whole list plus its index rather than a single message.
                    items(messages.size) { index ->
                        ChatMessageItem(index, messages, nodeNames, onShowOnMap, onPeerMenu)
                    }
                    // Adds a 10dp gap after the last message. The auto-scroll does not reach this
                    // item.
                    item { Spacer(Modifier.height(10.dp)) }
                }
            }
        }
    }
}

/**
 * Branch order decides overlaps. Proto.CH_DM wins first. Next, any chat with a group name, or
 * Proto.CH_GROUP, gets the group hint. So a group chat on channel 1 shows the group hint, not the
 * alarm one.
 */
private fun emptyHintFor(channel: Int, isGroup: Boolean): String = when {
    channel == Proto.CH_DM -> "Напишите первым — сообщение уйдёт только этому собеседнику и будет зашифровано."
    isGroup || channel == Proto.CH_GROUP -> "Напишите первым — сообщение прочитают только участники группы."
    channel == 1 -> "Этот канал для тревоги. Обычную переписку ведите в других каналах."
    else -> "Напишите первым — сообщение уйдёт в эфир всем, кто в радиусе."
}

/**
 * When a block reason exists it replaces the hint and turns the warning colour, so the user sees
 * why sending is off.
 */
@Composable
private fun EmptyChat(blockReason: String?, hint: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(Modifier.padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "Здесь пока тихо",
                color = Efir.fgDim,
                fontSize = 16.sp,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                blockReason ?: hint,
                color = if (blockReason != null) Efir.warn else Efir.fgMute,
                fontSize = 13.sp,
            )
        }
    }
}

/**
 * A non-null blockReason disables all three controls: the location button, the text field and the
 * send button. It also becomes the field's placeholder.
 */
@Composable
private fun InputBar(
    value: String,
    onValueChange: (String) -> Unit,
    blockReason: String?,
    hasPosition: Boolean,
    accent: Color,
    onSend: () -> Unit,
    onSendGeo: () -> Unit,
) {
    // The send button needs both conditions. With no block and a draft of "   ", ready is false
    // because the draft is blank.
    val ready = blockReason == null && value.isNotBlank()
    Row(
        Modifier
            .fillMaxWidth()
            .edgeGlow(accent, alpha = 0.10f)
            .background(Efir.bg)
            .navigationBarsPadding()
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Enabled only with no block and a known own position. The tint follows hasPosition alone,
        // so it does not change when blockReason disables the button.
        IconButton(onClick = onSendGeo, enabled = blockReason == null && hasPosition) {
            Icon(Icons.Filled.LocationOn, "Отправить координаты", tint = if (hasPosition) Efir.accent2 else Efir.fgMute)
        }
        // A single-line field whose IME action is Send. The keyboard's send key calls the same
        // onSend as the button, which repeats the blank check in ChatScreen. Because the field is
        // disabled while blocked, the keyboard cannot send then either.
        TextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            enabled = blockReason == null,
            shape = RoundedCornerShape(22.dp),
            singleLine = true,
            placeholder = {
                Text(
                    blockReason ?: "Сообщение…",
                    color = if (blockReason != null) Efir.warn else Efir.fgMute,
                    fontSize = 15.sp,
                )
            },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = { onSend() }),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Efir.bg2,
                unfocusedContainerColor = Efir.bg2,
                disabledContainerColor = Efir.bg2,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
                disabledIndicatorColor = Color.Transparent,
                focusedTextColor = Efir.fg,
                unfocusedTextColor = Efir.fg,
            ),
        )
        Spacer(Modifier.width(8.dp))
        // The glow modifier and the accent fill are added only while ready. Otherwise the button
        // falls back to the line and mute colours.
        FilledIconButton(
            onClick = onSend,
            enabled = ready,
            shape = CircleShape,
            modifier = Modifier
                .size(46.dp)
                .then(if (ready) Modifier.glow(accent, radius = 16.dp, alpha = 0.45f) else Modifier),
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = if (ready) accent else Efir.line,
                contentColor = if (ready) Color(0xFF04121B) else Efir.fgMute,
            ),
        ) {
            // значок отправки: самолётик
            val c = Efir.bg
            // A paper-plane icon drawn with coordinates given as fractions of the canvas, so it
            // scales with the 19dp size.
            androidx.compose.foundation.Canvas(Modifier.size(19.dp)) {
                val w = size.width; val h = size.height
                val path = androidx.compose.ui.graphics.Path().apply {
                    // The outline runs from the tail (0.12, 0.45) to the nose (0.85, 0.18), then
                    // to the lower wing tip (0.62, 0.85) and the inner notch (0.50, 0.55), and
                    // closes back to the tail.
                    moveTo(w * 0.12f, h * 0.45f); lineTo(w * 0.85f, h * 0.18f); lineTo(w * 0.62f, h * 0.85f)
                    lineTo(w * 0.50f, h * 0.55f); close()
                }
                drawPath(path, c)
                // A 1.6px stroke from the notch to the nose marks the wing fold over the filled
                // shape.
                drawLine(c, androidx.compose.ui.geometry.Offset(w * 0.50f, h * 0.55f), androidx.compose.ui.geometry.Offset(w * 0.85f, h * 0.18f), strokeWidth = 1.6f)
            }
        }
    }
}

// «Сегодня» / «Вчера» / «14 мая»
private val dayFmt = SimpleDateFormat("d MMMM", Locale("ru"))
/**
 * Compares calendar days in the device's default time zone, not 24-hour spans. Any other day,
 * future days included, falls through to the "d MMMM" Russian format.
 */
fun dayLabel(ts: Long): String {
    val cal = Calendar.getInstance().apply { timeInMillis = ts }
    val today = Calendar.getInstance()
    fun sameDay(a: Calendar, b: Calendar) =
        a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
    return when {
        sameDay(cal, today) -> "Сегодня"
        // today.apply moves today back one day in place. This runs only after the first branch has
        // already compared against the real today. Calendar rolls the year, so on January 1 the
        // check correctly matches December 31 of the previous year.
        sameDay(cal, today.apply { add(Calendar.DAY_OF_YEAR, -1) }) -> "Вчера"
        else -> dayFmt.format(Date(ts))
    }
}
