/*
 * Shows the list of encrypted groups with create, delete and invite actions, plus the two dialogs
 * those actions open. GroupsScreen keeps only two pieces of local UI state: whether the create
 * dialog is open, and which group is being shared. Every data change goes to the caller through
 * onCreate and onDelete, so the list on screen is always the one the caller passes back in.
 * Creating goes through CreateGroupDialog, which collects a name, a passphrase seeded from
 * SecureStore.suggestPassphrase and the ether-only flag. Sharing goes through InviteDialog, which
 * shows the group's invite URI as a QR code next to the plain passphrase.
 */
package ru.garnedex.app.ui.groups

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import ru.garnedex.app.data.EfirGroup
import ru.garnedex.app.data.SecureStore
import ru.garnedex.app.ui.components.GlowCard
import ru.garnedex.app.ui.components.Mono
import ru.garnedex.app.ui.theme.Efir
import ru.garnedex.app.ui.theme.efirBackground
import ru.garnedex.app.ui.theme.glow

/** Список групп. Создавать/удалять можно прямо здесь. */
@Composable
fun GroupsScreen(
    groups: List<EfirGroup>,
    onBack: () -> Unit,
    onCreate: (name: String, passphrase: String, etherOnly: Boolean) -> Unit,
    onDelete: (Int) -> Unit,
    onScanInvite: () -> Unit,
) {
    // When true, CreateGroupDialog is composed below the Scaffold; this state is lost if the
    // screen leaves composition.
    var showCreate by remember { mutableStateOf(false) }
    // While this is non-null, its InviteDialog stays open; the dialog's onDismiss sets it back to
    // null to close it.
    var shareGroup by remember { mutableStateOf<EfirGroup?>(null) }

    // The Scaffold is transparent so efirBackground, applied to the content column before
    // padding(pad), fills the area behind the bars. The 16.dp padding comes after verticalScroll,
    // so it scrolls with the content.
    Scaffold(
        containerColor = Color.Transparent,
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Назад") } },
                actions = { IconButton(onClick = onScanInvite) { Icon(Icons.Default.QrCodeScanner, "Вступить по приглашению") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Efir.bg),
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { showCreate = true },
                containerColor = Efir.accent,
                contentColor = androidx.compose.ui.graphics.Color(0xFF04121B),
                modifier = Modifier.glow(Efir.accent, 22.dp, 0.4f),
            ) {
                // The icon has no content description because the text label beside it already
                // names the action.
                Icon(Icons.Default.Add, null)
                Spacer(Modifier.width(8.dp))
                Text("Новая группа")
            }
        },
    ) { pad ->
        Column(
            Modifier.fillMaxSize().efirBackground().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
        ) {
            GlowCard {
                Mono("🔐 ЭФИРНЕТ · ЗАШИФРОВАННЫЕ ГРУППЫ\n\nВсё шифруется на устройстве резонансным ключом. Сервер никогда не видит ни фразы, ни ключа. Пригласить можно сканированием QR или фразой.", Efir.accent, 10)
            }
            Spacer(Modifier.height(16.dp))

            // An empty list shows only a hint, with no rows.
            if (groups.isEmpty()) {
                Text("Групп пока нет.", color = Efir.fgMute, fontSize = 14.sp)
            } else {
                for (g in groups) {
                    // Modifier order matters here: the bottom padding comes before clip, so the
                    // gap between rows stays outside the rounded panel. The background comes after
                    // clip, so it picks up the 14.dp corners.
                    Row(
                        Modifier.fillMaxWidth().padding(bottom = 8.dp)
                            .clip(RoundedCornerShape(14.dp)).background(Efir.panel)
                            .border(1.dp, Efir.line, RoundedCornerShape(14.dp)).padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The weight makes the text column take all leftover width, which pushes
                        // both icon buttons to the right edge.
                        Column(Modifier.weight(1f)) {
                            Text("🔐 ${g.name}", color = Efir.fg, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            // The id is printed as eight zero-padded uppercase hex digits, for
                            // example 255 becomes "#000000FF". A negative Int prints as its
                            // unsigned 32-bit form, so -1 becomes "#FFFFFFFF".
                            Mono("#%08X · %s".format(g.id, if (g.etherOnly) "только эфир" else "с выходом в интернет"), Efir.fgMute, size = 11)
                        }
                        // This only records the group; InviteDialog is composed further down while
                        // shareGroup is set.
                        IconButton(onClick = { shareGroup = g }) { Icon(Icons.Default.QrCode, "Пригласить", tint = Efir.accent) }
                        // The id goes straight to the caller with no confirmation step.
                        IconButton(onClick = { onDelete(g.id) }) { Icon(Icons.Default.Delete, "Удалить", tint = Efir.fgMute) }
                    }
                }
            }
            // This tall bottom spacer lets the last row scroll clear of the floating button.
            Spacer(Modifier.height(90.dp))
        }
    }

    if (showCreate) {
        // The wrapper closes the dialog first, then forwards the trimmed values to the screen's
        // onCreate.
        CreateGroupDialog(
            onDismiss = { showCreate = false },
            onCreate = { n, p, e -> showCreate = false; onCreate(n, p, e) },
        )
    }

    shareGroup?.let { g ->
        InviteDialog(
            title = "Пригласить в «${g.name}»",
            uri = g.inviteUri(),
            phrase = g.passphrase,
            onDismiss = { shareGroup = null },
        )
    }
}

/**
 * Keeps its field values in its own remembered state. The dialog leaves composition when
 * showCreate turns false, so reopening it starts again with an empty name, a fresh suggested
 * passphrase and ether-only switched on.
 */
@Composable
private fun CreateGroupDialog(onDismiss: () -> Unit, onCreate: (String, String, Boolean) -> Unit) {
    var name by remember { mutableStateOf("") }
    // The passphrase is pre-filled with a suggestion; the refresh icon replaces it with a new one,
    // and the user can still type over it.
    var pass by remember { mutableStateOf(SecureStore.suggestPassphrase()) }
    // New groups default to ether-only.
    var etherOnly by remember { mutableStateOf(true) }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Efir.panel,
        title = { Text("Новая зашифрованная группа") },
        text = {
            Column {
                OutlinedTextField(name, { name = it }, label = { Text("Имя группы") }, singleLine = true)
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    pass, { pass = it }, label = { Text("Парольная фраза") },
                    trailingIcon = { IconButton(onClick = { pass = SecureStore.suggestPassphrase() }) { Icon(Icons.Default.Refresh, "Новая") } },
                )
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Switch(checked = etherOnly, onCheckedChange = { etherOnly = it }, colors = SwitchDefaults.colors(checkedThumbColor = Efir.accent))
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text("Только эфир", color = Efir.fg, fontSize = 14.sp)
                        Text("Сообщения группы не выходят в интернет ни через один шлюз", color = Efir.fgMute, fontSize = 11.sp)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { if (name.isNotBlank()) onCreate(name.trim(), pass.trim(), etherOnly) }, enabled = name.isNotBlank()) { Text("Создать") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

@Composable
fun InviteDialog(title: String, uri: String, phrase: String, onDismiss: () -> Unit) {
    // Keyed on uri, so the 640x640 bitmap is rebuilt only when the URI changes, not on every
    // recomposition.
    val qr: Bitmap? = remember(uri) {
        // runCatching turns any encoding failure into null, so the dialog opens without an image
        // instead of throwing.
        runCatching { BarcodeEncoder().encodeBitmap(uri, BarcodeFormat.QR_CODE, 640, 640) }.getOrNull()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Efir.panel,
        title = { Text(title, color = Efir.fg) },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // With no bitmap the QR image is skipped, and the spoken phrase below is the only
                // way left to share the invite.
                qr?.let {
                    // The 640-pixel bitmap is drawn scaled into a 240.dp square.
                    Image(bitmap = it.asImageBitmap(), contentDescription = "QR-код приглашения",
                        modifier = Modifier.size(240.dp).clip(RoundedCornerShape(12.dp)))
                }
                Spacer(Modifier.height(14.dp))
                Text("Или продиктуйте фразу:", color = Efir.fgMute, fontSize = 12.sp)
                Text(phrase, color = Efir.accent, fontSize = 15.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 4.dp))
                Spacer(Modifier.height(10.dp))
                Text("Ни фраза, ни ключ никогда не уходят в эфир и на сервер.", color = Efir.fgMute, fontSize = 11.sp)
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Готово") } },
    )
}
