package ru.garnedex.app.ui.dm

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garnedex.app.ui.components.Mono
import ru.garnedex.app.ui.theme.Efir

/**
 * Действия с собеседником: сверка отпечатка ключа, личное сообщение, блокировка.
 * [fingerprint] null — ключ собеседника ещё не получен.
 */
@Composable
fun PeerActionsDialog(
    peer: Int,
    name: String,
    blocked: Boolean,
    fingerprint: String?,
    onCheck: () -> Unit,
    onDm: () -> Unit,
    onBlock: () -> Unit,
    onUnblock: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Efir.panel,
        title = { Text(name) },
        text = {
            Column {
                Mono("узел %08X".format(peer), Efir.fgMute, 11)
                Spacer(Modifier.height(10.dp))
                if (fingerprint != null) {
                    Text("Отпечаток ключа — сверьте его с собеседником:", color = Efir.fgDim, fontSize = 13.sp)
                    Mono(fingerprint, Efir.accent, 14)
                } else {
                    Text("Ключ собеседника ещё не получен.", color = Efir.warn, fontSize = 13.sp)
                }
                Spacer(Modifier.height(10.dp))
                TextButton(onClick = onCheck) { Text("Проверить ключ") }
                TextButton(onClick = onDm) { Text("Написать лично") }
                if (blocked) TextButton(onClick = onUnblock) { Text("Разблокировать") }
                else TextButton(onClick = onBlock) { Text("Заблокировать", color = Efir.danger) }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
    )
}
