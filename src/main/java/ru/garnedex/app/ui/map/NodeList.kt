/*
 * Renders the given nodes as a scrollable list, one row per node showing its name, signal figures,
 * battery, time since last heard and a message button. An empty list shows a centered placeholder
 * instead. Ages come from the caller-supplied now, so rows only update when the caller passes a
 * new time.
 */
package ru.garnedex.app.ui.map

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garnedex.app.data.NodeEntity
import ru.garnedex.app.ui.components.Mono
import ru.garnedex.app.ui.theme.Efir

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NodeList(nodes: List<NodeEntity>,  now: Long, onWriteTo: (NodeEntity) -> Unit) = Box(Modifier.fillMaxSize()) {
    if (nodes.isEmpty()) {
        Text(
            "Пока тишина в эфире", modifier = Modifier.align(Alignment.Center),
            color = Efir.fgMute, fontSize = 13.sp)
        // Leaves the Box content early so no list is composed under the placeholder.
        return@Box
    }
    LazyColumn(contentPadding = PaddingValues(vertical = 4.dp)) {
        // Lazy list keys must be unique, so two nodes sharing an id would fail here.
        items(nodes, key = { it.id }) { n ->
            val mins = ((now - n.lastSeen) / 60000).toInt()
            // A node heard within the last 15 minutes counts as online
            val recent = mins < 15
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight lets the text take all remaining width, keeping the button at the
                // row's end.
                Column(Modifier.weight(1f)) {
                    // An unnamed node shows its id as eight uppercase hex digits, e.g. 255 becomes
                    // 000000FF.
                    Text(
                        n.name.ifEmpty { "%08X".format(n.id) },
                        color = Efir.fg, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
                    )
                    // Minutes are truncated: 899999 ms gives 14 and reads online, 900000 gives 15
                    // and shows "15 мин назад". Battery at zero or below is omitted.
                    Mono(
                        "RSSI ${n.rssi} · SNR %.1f".format(n.snr) +
                            (if (n.battery > 0) " · ${n.battery}%" else "") +
                            " · " + (if (recent) "в сети" else "$mins мин назад") +
                            (if (n.lat == null) " · без позиции" else ""),
                        color = if (recent) Efir.fgDim else Efir.fgMute, size = 11
                    )
                }
                // Hands this row's node back to the caller.
                TextButton(onClick = { onWriteTo(n) }) { Mono("✉", color = Efir.green, size = 16) }
            }
            HorizontalDivider(color = Efir.line.copy(alpha = 0.5f))
        }
    }
}
