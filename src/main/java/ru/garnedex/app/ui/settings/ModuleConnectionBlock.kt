/*
 * Builds the emergency-link module section of the settings screen from a ModuleStatus snapshot and
 * a saved-device flag, and hands every user action back to the caller through the four callbacks
 * without doing any connection work itself. When status.connected is true it lists the values the
 * module reports and offers disconnect and reboot. Otherwise it shows a warning line and, if a
 * device is saved, a reconnect button. The only local state is the reboot confirmation flag, which
 * controls whether the dialog is shown.
 */
package ru.garnedex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.garnedex.app.ble.ModuleStatus
import ru.garnedex.app.ui.components.Mono
import ru.garnedex.app.ui.theme.Efir

/** Блок «Модуль чрезвычайной связи»: статус подключения, параметры и кнопки управления BLE-модулем. */
@Composable
internal fun ColumnScope.ModuleConnectionBlock(
    status: ModuleStatus,
    hasSavedDevice: Boolean,
    onFindModule: () -> Unit,
    onReconnect: () -> Unit,
    onDisconnect: () -> Unit,
    onReboot: () -> Unit,
) {
    Text("Модуль чрезвычайной связи", color = Efir.fg, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(8.dp))

    // The same connected check is repeated for the button row and the reboot control, so all three
    // parts switch together when the status changes.
    if (status.connected) {
        // Сведения, которые модуль сообщает о себе: модель, прошивка, идентификатор, питание, счётчики пакетов.
        Mono("модель: ${status.board.ifEmpty { "—" }}", Efir.fgDim, 12)
        // ifEmpty puts a dash in place of an empty board, chip or firmware string, so a label is
        // never left with nothing after the colon.
        Mono("радиочип: ${status.chip.ifEmpty { "—" }}", Efir.fgDim, 12)
        Mono("прошивка: ${status.fw.ifEmpty { "—" }}", Efir.fgDim, 12)
        // %08X prints nodeId in uppercase hex, zero-padded to at least eight digits; for example,
        // 0x1A2B is shown as 00001A2B.
        Mono("идентификатор: %08X".format(status.nodeId), Efir.fgDim, 12)
        // With external power the battery percentage is not shown at all; otherwise the battery
        // value is printed followed by a percent sign.
        Mono(
            if (status.externalPower) "питание: внешнее (аккумулятор не установлен)"
            else "батарея: ${status.battery}%", Efir.fgDim, 12,
        )
        Mono("соседей: ${status.neighbors}", Efir.fgDim, 12)
        Mono("отправлено ${status.tx} · принято ${status.rx}", Efir.fgDim, 12)
    } else {
        // When disconnected, this warning line is the only status shown, and none of the reported
        // values appear.
        Text("Не подключён", color = Efir.warn, fontSize = 13.sp)
    }

    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Connected shows Disconnect, disconnected with a saved device shows Reconnect, and
        // disconnected without one shows neither, so only the find button remains.
        if (status.connected) {
            OutlinedButton(
                onClick = onDisconnect,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Efir.warn),
            ) { Text("Отключить") }
        } else if (hasSavedDevice) {
            // Есть сохранённый модуль — предлагаем переподключиться к нему.
            Button(
                onClick = onReconnect,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Efir.accent, contentColor = Color(0xFF04121B)),
            ) { Text("Переподключить") }
        }
        // This button is outside both branches, so searching for a module is offered whether or
        // not one is connected.
        OutlinedButton(
            onClick = onFindModule,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = Efir.fgDim),
        ) { Text("Найти модуль") }
    }

    if (status.connected) {
        Spacer(Modifier.height(8.dp))
        // Because remember sits inside the connected branch, the flag is dropped when the module
        // disconnects and starts as false after the next connection.
        val confirm = remember { mutableStateOf(false) }
        OutlinedButton(
            onClick = { confirm.value = true },
            colors = ButtonDefaults.outlinedButtonColors(contentColor = Efir.fgDim),
        ) { Text("Перезагрузить модуль") }
        // onReboot is never called directly here; it is passed with the same flag to
        // RebootConfirmButton, and tapping outside the dialog only clears the flag.
        if (confirm.value) {
            AlertDialog(
                onDismissRequest = { confirm.value = false },
                confirmButton = { RebootConfirmButton(onReboot, confirm) },
                dismissButton = { RebootDismissButton(confirm) },
                title = { Text("Перезагрузить модуль?") },
                text = {
                    Text("Соединение прервётся и переподключится автоматически. " +
                        "Несохранённые параметры и очередь сообщений модуля сбросятся.")
                },
                containerColor = Efir.panel,
            )
        }
    }
}
