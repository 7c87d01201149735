/*
 * Renders the screen for managing encrypted networks: an explanation card, a card for the active
 * network, the list of saved networks, and a dialog for creating a new one. The screen holds no
 * network data of its own. Every action goes back to the caller through callbacks, and the only
 * local state is whether the create dialog is open. A row is matched to the active network by
 * name, and deletion also identifies a network by name. The dialog builds a CryptoNetwork from the
 * name, the passphrase, the first band preset and the chosen frequency index, then hands it to
 * onCreate.
 */
package ru.garnedex.app.ui.network

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garnedex.app.data.SecureStore
import ru.garnedex.app.proto.BandPreset
import ru.garnedex.app.proto.Bands
import ru.garnedex.app.data.CryptoNetwork
import ru.garnedex.app.ui.components.GlowCard
import ru.garnedex.app.ui.components.Mono
import ru.garnedex.app.ui.theme.Efir
import ru.garnedex.app.ui.theme.efirBackground
import ru.garnedex.app.ui.theme.glow

/**
 * Экран сетей: пояснение, активная сеть, список сохранённых сетей
 * и диалог создания новой сети.
 */
@Composable
fun NetworkScreen(
    networks: List<CryptoNetwork>,
    network: CryptoNetwork?,
    onBack: () -> Unit,
    onCreate: (CryptoNetwork) -> Unit,
    onActivate: (CryptoNetwork?) -> Unit,   // null = выключить сеть, вернуться к обычному режиму
    onDelete: (String) -> Unit,
    onShare: (CryptoNetwork) -> Unit,
    onScanInvite: () -> Unit,               // сканировать приглашение в сеть
) {
    // Plain remember, not rememberSaveable, so an open dialog closes when the activity is
    // recreated (for example on rotation).
    var showCreate by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("НЕСКОЛЬКО СЕТЕЙ", fontWeight = FontWeight.Bold, fontSize = 14.sp, letterSpacing = 1.sp) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
                actions = {
                    IconButton(onClick = onScanInvite) {
                        // The scan button only fires onScanInvite. Any scanned invite comes back
                        // to this screen through new networks/network arguments, not through a
                        // return value here.
                        Icon(Icons.Default.QrCodeScanner, null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Efir.bg),
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { showCreate = true },
                modifier = Modifier.glow(Efir.accent2, 22.dp, 0.4f),
                containerColor = Efir.accent2, contentColor = Color(0xFF04121B),
            ) { Text("СОЗДАТЬ СЕТЬ") }
        },
        containerColor = Color.Transparent,
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize().efirBackground().padding(pad)
                .verticalScroll(rememberScrollState()).padding(16.dp),
        ) {
            Explainer()
            Spacer(Modifier.height(16.dp))

            // Активная сеть.
            if (network != null) {
                // Shown whenever network is non-null, even if networks is empty. The two
                // parameters are independent, so the card and the "no networks" text can appear
                // together.
                ActiveNetworkCard(
                    network = network,
                    onDisable = { onActivate(null) },
                    onShare = { onShare(network) },
                )
                // This spacer sits inside the if, so the list does not get an extra gap when no
                // network is active.
                Spacer(Modifier.height(16.dp))
            }

            // On an empty list the "МОИ СЕТИ" heading is skipped and only the placeholder text is
            // shown.
            if (networks.isEmpty()) {
                Text("Сетей пока нет.", color = Efir.fgMute, fontSize = 14.sp)
            } else {
                Text("МОИ СЕТИ", color = Efir.fgMute, fontSize = 11.sp, letterSpacing = 1.4.sp)
                Spacer(Modifier.height(8.dp))
                // Rows are laid out in a plain loop inside a scrolling Column, with no lazy list
                // or keys. Every network is composed at once.
                for (n in networks) {
                    // Selection compares names, not object identity. When network is null,
                    // network?.name is null, and a String name never equals it, so no row is
                    // selected.
                    NetworkRow(
                        network = n,
                        selected = n.name == network?.name,
                        onClick = { onActivate(n) },
                        onShare = { onShare(n) },
                        onDelete = { onDelete(n.name) },
                    )
                    Spacer(Modifier.height(8.dp))
                }
            }
            // Extra bottom space lets the last row scroll clear of the extended floating button,
            // which overlaps the content.
            Spacer(Modifier.height(90.dp))
        }
    }

    // The dialog is composed outside the Scaffold. Its remembered fields are discarded when
    // showCreate turns false, so each opening starts with an empty name and a freshly suggested
    // passphrase.
    if (showCreate) {
        // The confirm path closes the dialog before calling onCreate. The caller gets the network
        // once, and the dialog is already gone.
        CreateNetworkDialog(
            onDismiss = { showCreate = false },
            onCreate = { showCreate = false; onCreate(it) },
        )
    }
}

/**
 * Static text only. It takes no parameters and reads no state.
 */
@Composable
private fun Explainer() {
    GlowCard(Modifier, Efir.accent2, true) {
        Text("ДЛЯ ЧЕГО ЭТО", color = Efir.accent2, fontSize = 11.sp, letterSpacing = 1.4.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // The explanation tells the user that changing the band does not separate networks and
        // that only a different passphrase does.
        Text(
            "Переключение диапазона на 867/433 МГц не открывает онлайн-сервисы: " +
                "они остаются одной сетью. Для второй возьмите другую парольную " +
                "фразу — получится криптографически изолированная сеть. Пример: " +
                "«Весёлая тусовка» и «Радио Кота-Кекса» — сообщения 1 й сети не " +
                "расшифровать фразой 2 й, и наоборот.",
            color = Efir.fgDim, fontSize = 13.sp, lineHeight = 18.sp,
        )
        Spacer(Modifier.height(10.dp))
        Bullet("Удобно: переключаться диапазонным рычагом над мутаторами.")
        Bullet("Творчество: радио-тусовки, рпг, киноботы, трансляции, квазар.")
        Bullet("Конфиденциально: каждая сеть — своя изолированная r/1984.")
    }
}

/**
 * Top alignment keeps the bullet beside the first line when the text wraps onto several lines.
 */
@Composable
private fun Bullet(s: String) {
    Row(modifier = Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
        Text("•", color = Efir.accent2, fontSize = 13.sp)
        Spacer(Modifier.width(8.dp))
        Text(s, color = Efir.fgDim, fontSize = 13.sp, lineHeight = 18.sp)
    }
}

/**
 * Shows the active network's name, frequency, band title and power, plus buttons to share it and
 * to turn it off. Both buttons are wired by NetworkScreen.
 */
@Composable
private fun ActiveNetworkCard(network: CryptoNetwork, onDisable: () -> Unit, onShare: () -> Unit) {
    GlowCard(Modifier, Efir.accent2, true) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("СЕТЬ АКТИВНА", color = Efir.accent2, fontSize = 10.sp, letterSpacing = 1.4.sp)
                Text(network.name, color = Efir.fg, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // String.format uses the default locale, so a frequency of 433.5 shows as
                // "433.500" or, under a Russian locale, as "433,500". The band title and power
                // come from the network's band object, while NetworkRow shows the raw bandId
                // instead.
                Mono("%.3f".format(network.frequency) +
                    " МГц · ${network.band.title} · ${network.band.powerDbm} дБм", Efir.fgDim, 12)
            }
            IconButton(onClick = onShare) { Icon(Icons.Default.Share, null, tint = Efir.accent) }
        }
        Spacer(Modifier.height(10.dp))
        OutlinedButton(
            onClick = onDisable,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = Efir.warn),
        ) { Text("ВЫКЛЮЧИТЬ СЕТЬ") }
    }
}

/**
 * The selected row is drawn with the accent border and its row click is disabled, so tapping the
 * active network does not call onActivate again. The share and delete icon buttons handle their
 * own clicks and stay active on every row, the selected one included.
 */
@Composable
private fun NetworkRow(
    network: CryptoNetwork, selected: Boolean,
    onClick: () -> Unit, onShare: () -> Unit, onDelete: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Efir.panel)
            .border(1.dp, if (selected) Efir.accent2.copy(0.5f) else Efir.line, RoundedCornerShape(14.dp))
            .clickable(enabled = !selected) { onClick() }
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(network.name, color = Efir.fg, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // Three decimal places, formatted with the same locale rule as the active card.
            Mono("%.3f".format(network.frequency) + " МГц · ${network.bandId}", Efir.fgMute, 11)
        }
        IconButton(onClick = onShare) { Icon(Icons.Default.Share, null, tint = Efir.accent) }
        IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, null, tint = Efir.fgMute) }
    }
}

/**
 * Holds the name, passphrase and frequency index as dialog-local state. The band is not state: it
 * is always the first preset.
 */
@Composable
private fun CreateNetworkDialog(
    onDismiss: () -> Unit,
    onCreate: (CryptoNetwork) -> Unit,
) {
    var name by remember { mutableStateOf("") }
    // The suggested passphrase is generated once per dialog instance and stays editable.
    // Recomposition does not replace what the user typed.
    var pass by remember { mutableStateOf(SecureStore.suggestPassphrase()) }
    // first() throws NoSuchElementException if Bands.ALL is empty, so this dialog needs at least
    // one preset.
    val band = Bands.ALL.first()
    // The default index 1 picks the second entry of band.freqs. This index, not a frequency value,
    // is what CryptoNetwork.create receives.
    var freqIdx by remember { mutableIntStateOf(1) }

    // The confirm button is enabled only when both the name and the passphrase are non-blank, so
    // whitespace-only input is refused. The values are passed to create untrimmed.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Efir.panel,
        title = { Text("СОЗДАТЬ СЕТЬ", fontWeight = FontWeight.Bold) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(
                    value = name, onValueChange = { name = it },
                    label = { Text("Название сети") }, singleLine = true,
                    colors = fieldColors(),
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "Имя участвует в выводе ключа: две сети с одной фразой, но " +
                        "разными именами — разные сети.",
                    color = Efir.fgMute, fontSize = 11.sp,
                )
                Spacer(Modifier.height(14.dp))
                OutlinedTextField(
                    value = pass, onValueChange = { pass = it },
                    label = { Text("Парольная фраза сети") },
                    trailingIcon = {
                        Mono(SecureStore.passStrength(pass).first, Efir.accent, 11)
                    },
                    colors = fieldColors(),
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "Запишите фразу на бумаге. Восстановить её невозможно, а без " +
                        "неё сеть недоступна.",
                    color = Efir.warn, fontSize = 11.sp,
                )
                Spacer(Modifier.height(16.dp))
                Text("ДИАПАЗОН", color = Efir.fgMute, fontSize = 10.sp, letterSpacing = 1.2.sp)
                // Display only. With a single preset there is no band choice to make.
                BandOption(band)
                Spacer(Modifier.height(12.dp))
                Text("ЧАСТОТА", color = Efir.fgMute, fontSize = 10.sp, letterSpacing = 1.2.sp)
                Row(modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
                    // One chip per preset frequency. Tapping a chip stores its position in
                    // freqIdx, and the chip whose index matches freqIdx is highlighted.
                    for ((i, f) in band.freqs.withIndex()) {
                        FilterChip(
                            selected = i == freqIdx, onClick = { freqIdx = i },
                            label = { Text("%.3f".format(f)) },
                            modifier = Modifier.padding(end = 6.dp),
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = Efir.accent2.copy(0.25f),
                                selectedLabelColor = Efir.accent2,
                                labelColor = Efir.fgDim,
                            ),
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    "Свободный ввод частоты не предусмотрен: так проще случайно " +
                        "выйти за пределы разрешённого. Ответственность за " +
                        "соблюдение местных правил — на владельце модуля.",
                    color = Efir.fgMute, fontSize = 11.sp, lineHeight = 15.sp,
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { onCreate(CryptoNetwork.create(name, pass, band, freqIdx)) },
                enabled = name.isNotBlank() && pass.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = Efir.accent2, contentColor = Color(0xFF0B0F14)),
            ) { Text("СОЗДАТЬ") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("ОТМЕНА") } },
    )
}

/**
 * Non-interactive summary of a preset. It adds a warning line only when needs433Chip is true.
 */
@Composable
private fun BandOption(preset: BandPreset) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Efir.accent.copy(0.1f))
            .border(1.dp, Efir.accent.copy(0.45f), RoundedCornerShape(10.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column {
            Text(preset.title, color = Efir.fg, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text(preset.note, color = Efir.fgMute, fontSize = 11.sp)
            if (preset.needs433Chip) {
                Text("нужен модуль на SX1268 или SX1278",
                    color = Efir.warn, fontSize = 11.sp)
            }
        }
    }
}

/**
 * Shared by both text fields in the dialog so that their colours match the Efir theme.
 */
@Composable
private fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Efir.fg, unfocusedTextColor = Efir.fg,
    cursorColor = Efir.accent, focusedBorderColor = Efir.accent, unfocusedBorderColor = Efir.line,
    focusedLabelColor = Efir.accent, unfocusedLabelColor = Efir.fgMute,
)
