/*
 * Renders chat messages in Jetpack Compose. MessageBubble draws one message as a bubble aligned by
 * who sent it, with an SOS variant, an optional location card, the body text and a meta row of
 * signal strength, time and delivery ticks. DeliveryTicks supplies the ticks only for the user's
 * own messages. DayDivider draws a centered label between message groups.
 */
package ru.garnedex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.garnedex.app.data.Delivery
import ru.garnedex.app.data.MessageEntity
import ru.garnedex.app.ui.components.Mono
import ru.garnedex.app.ui.theme.Efir

/**
 * Shared formatter that renders timestamps as 24-hour hours:minutes with a Russian locale.
 */
private val timeFmt = SimpleDateFormat("HH:mm", Locale("ru"))

fun colorForNode(id: Int): Color = Efir.warn

@Composable
fun MessageBubble(
    m: MessageEntity,
    senderName: String,
    onLocationClick: (Double, Double) -> Unit = { _, _ -> },
    onSenderClick: () -> Unit = {},
) {
    // Message type 10 is shown as an SOS bubble
    val isSos = m.type == 10
    // SOS bubbles are centered whatever their sender, own messages go right and others go left.
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = if (isSos) Arrangement.Center
                                else if (m.mine) Arrangement.End else Arrangement.Start) {
        // The bubble may take 92% of the row for SOS and 85% otherwise, then shrinks to its
        // content on the sender's side. The top corner on that side is sharpened to 4dp.
        Column(Modifier
            .fillMaxWidth(if (isSos) 0.92f else 0.85f)
            .wrapContentWidth(if (m.mine) Alignment.End else Alignment.Start)
            .clip(RoundedCornerShape(
                topStart = if (m.mine) 14.dp else 4.dp, topEnd = if (m.mine) 4.dp else 14.dp,
                bottomStart = 14.dp, bottomEnd = 14.dp))
            .background(when {
                isSos -> Color(0xFF3A1416)
                m.mine -> Efir.bubbleMine
                else -> Efir.bubbleOther
            })
            .then(if (isSos) Modifier.border(1.dp, Efir.danger.copy(alpha = 0.55f), RoundedCornerShape(14.dp)) else Modifier)
            .padding(start = 10.dp, end = 10.dp, top = 6.dp, bottom = 5.dp)
        ) {
            if (!m.mine) {
                // The header shows the hop count in parentheses, for example hops 3 gives "Name
                // (3)", while 0 hops shows " (Direct)". Tapping the header calls onSenderClick.
                Text((if (isSos) "🆘 " else "") + senderName +
                     if (m.hops == 0) " (Direct)" else " (" + m.hops + ")",
                    color = if (isSos) Efir.danger else colorForNode(m.src),
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable(onClick = onSenderClick).padding(end = 8.dp, bottom = 1.dp))
            }
            // The coordinates are copied into locals so the null check smart-casts them to Double
            // for the format call and the click lambda.
            val lat = m.lat; val lon = m.lon
            if (lat != null && lon != null) {
                Column(Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(Efir.accent2.copy(alpha = 0.12f))
                    .border(1.dp, Efir.accent2.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
                    .clickable { onLocationClick(lat, lon) }
                    .padding(10.dp)) {
                    Text("📍 точка на карте", color = Efir.fg, fontSize = 13.sp)
                    // Coordinates are shown to five decimal places, for example 55.7558, 37.6176
                    // becomes "55.75580, 37.61760".
                    Mono("%.5f, %.5f".format(lat, lon), Efir.accent, 12)
                    m.accM?.let { Mono("точность ±$it м", Efir.meta, 11) }
                }
                Spacer(Modifier.height(4.dp))
            }
            Row(verticalAlignment = Alignment.Bottom) {
                // An unreadable message always shows the lock placeholder, even if it has text. An
                // empty text gives an empty body, so a location-only message shows just its card
                // and the meta row.
                val body = when {
                    !m.readable -> "🔒 зашифровано — нет ключа"
                    m.text.isNotEmpty() -> m.text
                    m.lat != null -> ""
                    else -> ""
                }
                if (body.isNotEmpty()) {
                    // A weight without fill lets long text shrink instead of pushing the RSSI and
                    // time out of the row.
                    Text(body, color = if (m.readable) Color(0xFFE9EDEF) else Efir.fgMute,
                        fontSize = 16.sp, lineHeight = 22.sp,
                        modifier = Modifier.weight(1f, fill = false))
                    Spacer(Modifier.width(8.dp))
                }
                // An RSSI of 0 is treated as no reading and is not shown.
                if (m.rssi != 0) {
                    Mono("${m.rssi} дБм", Efir.meta, 11)
                    Spacer(Modifier.width(6.dp))
                }
                // m.ts is passed to Date as epoch milliseconds.
                Text(timeFmt.format(Date(m.ts)), color = Efir.meta, fontSize = 12.sp)
                if (m.mine) {
                    Spacer(Modifier.width(4.dp))
                    DeliveryTicks(m.delivery)
                }
            }
        }
    }
}

@Composable
private fun DeliveryTicks(d: ru.garnedex.app.data.Delivery) {
    // This when has no else, so it must name every Delivery value. ACKED and ONLINE look the same,
    // as two blue ticks.
    val (sym, col) = when (d) {
        Delivery.PENDING -> "◌" to Efir.meta
        Delivery.SENT_AIR -> "✓" to Efir.meta
        Delivery.ACKED -> "✓✓" to Color(0xFF53BDEB)
        Delivery.ONLINE -> "✓✓" to Color(0xFF53BDEB)
        Delivery.FAILED -> "✕" to Efir.danger
    }
    Text(sym, color = col, fontSize = 13.sp)
}

@Composable
fun DayDivider(label: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Center) {
        Text(label, color = Efir.meta, fontSize = 12.sp,
            modifier = Modifier.clip(RoundedCornerShape(20.dp))
                .background(Efir.bubbleOther).padding(horizontal = 14.dp, vertical = 4.dp))
    }
}
