/*
 * Renders the radio scanner screen from state passed in by the caller and sends user actions back
 * through the callbacks. It keeps no state of its own. The mode string picks what is shown: "rssi"
 * shows a bar chart of signal level per frequency, "nets" shows a per-network hit list, and any
 * other value shows an idle explanation with the last results. Starting, stopping and leaving are
 * all delegated to onStart, onStop and onBack. Any mode other than "off" is treated as a running
 * scan.
 */
package ru.garnedex.app.ui.scanner

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garnedex.app.ui.ScanNet
import ru.garnedex.app.ui.components.GlowCard
import ru.garnedex.app.ui.components.Mono
import ru.garnedex.app.ui.theme.Efir
import ru.garnedex.app.ui.theme.efirBackground

/**
 * Stateless entry point that recomposes whenever mode, rssi, nets or hasModule change. A mode
 * other than "off", "rssi" or "nets" still shows the busy banner, but the body falls through to
 * the idle view.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScannerScreen(
    mode: String,
    rssi: Map<Double, Int>,
    nets: List<ScanNet>,
    hasModule: Boolean,
    onStart: (String) -> Unit,
    onStop: () -> Unit,
    onBack: () -> Unit,
) {
    androidx.compose.material3.Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsScannerScreen.title,
                navigationIcon = {
                    IconButton(onClick = {
                        // Leaving the screen stops a running scan
                        if (mode != "off") onStop()
                        onBack()
                    }, content = ComposableSingletonsScannerScreen.backIcon)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Efir.bg),
            )
        },
        containerColor = androidx.compose.ui.graphics.Color.Transparent,
    ) { pad ->
        Column(
            modifier = Modifier.fillMaxSize().efirBackground().padding(pad).padding(horizontal = 16.dp),
        ) {
            // Without a module only the warning card is drawn, so the mode buttons never appear
            // and no scan can be started from this screen.
            if (!hasModule) {
                GlowCard(accent = Efir.warn, content = ComposableSingletonsScannerScreen.noModuleCard)
            } else {
                // The banner appears for every mode except "off". It tells the user that the
                // module cannot carry its own network's traffic while the scan runs.
                if (mode != "off") {
                    Spacer(Modifier.height(8.dp))
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(Efir.danger.copy(alpha = 0.14f)).padding(12.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(14.dp),
                                color = Efir.danger,
                                strokeWidth = 2.dp,
                            )
                            Spacer(Modifier.width(10.dp))
                            Text(
                                "СВЯЗЬ ПРИОСТАНОВЛЕНА", color = Efir.danger,
                                fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
                            )
                        }
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "Пока идёт обзор, модуль перестроен на чужие частоты: сообщения своей сети он не примет " +
                                "и чужие переносить не будет. Сканер сам остановится через три минуты.",
                            color = Efir.fg, fontSize = 12.sp, lineHeight = 16.sp,
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                // Each button toggles its own mode. Tapping the active one calls onStop, while
                // tapping the other calls onStart directly with no onStop first, so the caller
                // must handle switching from one running mode to the other.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    ModeButton("Занятость", selected = mode == "rssi") {
                        if (mode == "rssi") onStop() else onStart("rssi")
                    }
                    ModeButton("Кто в эфире", selected = mode == "nets") {
                        if (mode == "nets") onStop() else onStart("nets")
                    }
                }
                Spacer(Modifier.height(16.dp))

                // The body follows the current mode. The idle branch receives the last rssi and
                // nets so that earlier results stay visible after stopping.
                when (mode) {
                    "rssi" -> RssiView(rssi)
                    "nets" -> NetsView(nets)
                    else -> Idle(rssi, nets)
                }
            }
        }
    }
}

@Composable
private fun ModeButton(title: String, selected: Boolean, onClick: () -> Unit) {
    // The selected button is filled and labelled as a stop action, so one control both starts and
    // stops its mode.
    if (selected) Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(
            containerColor = Efir.accent,
            contentColor = androidx.compose.ui.graphics.Color(0xFF04121B),
        ),
    ) { Text("Стоп: $title") }
    else OutlinedButton(
        onClick = onClick,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Efir.fg),
    ) { Text(title) }
}

@Composable
private fun Idle(rssi: Map<Double, Int>, nets: List<ScanNet>) {
    Column {
        Text(
            "«Занятость» проходит разрешённый участок 868.7–869.2 МГц и меряет уровень на каждой частоте. " +
                "Модуляция при этом не важна — видно любую помеху, не только LoRa. Это то, что нужно перед " +
                "выбором частоты для криптосети.",
            color = Efir.fgDim, fontSize = 13.sp, lineHeight = 18.sp,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            "«Кто в эфире» перебирает параметры известных сетей — ЭФИРНЕТ, Meshtastic, MeshCore — " +
                "и считает, сколько посылок слышно от каждой. Отвечает на вопрос, есть ли рядом вообще кто-нибудь.",
            color = Efir.fgDim, fontSize = 13.sp, lineHeight = 18.sp,
        )
        // Past results appear only if at least one collection is non-empty. When both are
        // non-empty, only the rssi view is shown.
        if (rssi.isNotEmpty() || nets.isNotEmpty()) {
            Spacer(Modifier.height(16.dp))
            Text(
                "ПРОШЛЫЙ ОБЗОР", color = Efir.fgMute,
                fontSize = 11.sp, letterSpacing = 1.4.sp,
            )
            Spacer(Modifier.height(8.dp))
            if (rssi.isNotEmpty()) RssiView(rssi) else NetsView(nets)
        }
    }
}

@Composable
private fun RssiView(rssi: Map<Double, Int>) {
    // An empty map means no readings have arrived yet, so a placeholder is shown and the chart is
    // skipped.
    if (rssi.isEmpty()) {
        Text("Замеры пойдут через пару секунд…", color = Efir.fgMute, fontSize = 13.sp)
        return
    }
    // Sorting by key puts frequencies in ascending order, so bars run left to right to match the
    // fixed edge labels below.
    val sorted = rssi.toSortedMap()
    val vals = sorted.values.toList()
    // Picks the entry with the lowest level. On a tie, minByOrNull keeps the first match, which is
    // the lowest frequency, because the map is sorted.
    val quiet = sorted.entries.minByOrNull { it.value }
    Column {
        Canvas(modifier = Modifier.fillMaxWidth().height(170.dp)) {
            val n = vals.size
            // This guard keeps the slot width from dividing by zero.
            if (n == 0) return@Canvas
            // Each reading gets an equal slot. The bar fills 70% of it and is centred by
            // offsetting half of the remaining 30%.
            val bw = size.width / n
            val bb = bw * 0.7f
            vals.forEachIndexed { i, v ->
                // Bar height maps -130..-40 dBm onto 0..1
                val f = ((v + 130).toFloat() / 90f).coerceIn(0f, 1f)
                // For example, -85 dBm gives (45/90) = 0.5, which is half the canvas height. -140
                // clamps to 0 and -30 clamps to full height. Bars grow upward from the bottom
                // edge.
                val h = size.height * f
                // Readings above -95 dBm are drawn in the danger colour and the rest in the accent
                // colour, so -94 is red while -95 is not.
                drawRect(
                    color = if (v > -95) Efir.danger else Efir.accent,
                    topLeft = Offset(i * bw + (bw - bb) / 2f, size.height - h),
                    size = Size(bb, h),
                )
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // The edge labels are fixed text and are not taken from the map keys, so they only
            // line up if the readings cover that same span.
            Mono("868.700", Efir.fgMute, 10)
            Mono("869.200 МГц", Efir.fgMute, 10)
        }
        Spacer(Modifier.height(12.dp))
        if (quiet != null) {
            GlowCard(accent = Efir.accent) {
                Text("Самая тихая частота", color = Efir.fg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // Uses %.3f, so a key of 868.95 prints as "868.950". String.format uses the
                // default locale, so the decimal separator may be a comma.
                Mono("%.3f МГц · %d дБм".format(quiet.key, quiet.value), Efir.accent, 13)
                Spacer(Modifier.height(6.dp))
                Text(
                    "Здесь меньше всего помех прямо сейчас. Замер мгновенный: источник, включающийся раз в минуту, " +
                        "в один проход может и не попасться — перед решением стоит посмотреть на картину подольше.",
                    color = Efir.fgMute, fontSize = 11.sp, lineHeight = 15.sp,
                )
            }
        }
    }
}

@Composable
private fun NetsView(nets: List<ScanNet>) {
    // An empty list means no profile has reported yet. The text tells the user that profiles are
    // cycled two seconds each.
    if (nets.isEmpty()) {
        Text(
            "Обходим профили по очереди, на каждый по две секунды. Первые итоги появятся секунд через десять.",
            color = Efir.fgMute, fontSize = 13.sp, lineHeight = 18.sp,
        )
        return
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(nets) { n ->
            GlowCard(accent = if (n.hits > 0) Efir.accent else Efir.line) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(n.name, color = Efir.fg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        // Frequency, bandwidth and spreading factor are printed exactly as stored
                        // on ScanNet, with no rounding.
                        Mono("${n.freq} МГц · ${n.bw}кГц · SF${n.sf}", Efir.fgMute, 10)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        // The hit count is the large figure. The rssi shown below it is printed as
                        // stored, whether or not the count is zero.
                        Mono("${n.hits}", if (n.hits > 0) Efir.accent else Efir.fgMute, 18)
                        Mono("${n.rssi} дБм", Efir.fgMute, 10)
                    }
                }
            }
        }
        // Fixed hint content and a bottom spacer follow the network cards, so they scroll together
        // with the list.
        item(content = ComposableSingletonsScannerScreen.hints)
        item { Spacer(Modifier.height(24.dp)) }
    }
}
