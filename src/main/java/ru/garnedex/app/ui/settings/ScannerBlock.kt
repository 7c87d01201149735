/*
 * Shows the air scanner heading, a note that the link is paused while the scan runs, and a button
 * that calls onScanner. Of the status, only connected is read: the button is enabled only while a
 * module is connected.
 */
package ru.garnedex.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.garnedex.app.ble.ModuleStatus
import ru.garnedex.app.ui.theme.Efir

/** Блок «Сканер эфира». */
@Composable
internal fun ColumnScope.ScannerBlock(status: ModuleStatus, onScanner: () -> Unit) {
    Text("Сканер эфира", color = Efir.fg, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(4.dp))
    Text("Посмотреть, насколько занят участок и слышно ли рядом чужие сети. " +
        "На время обзора связь приостанавливается.",
        color = Efir.fgDim, fontSize = 12.sp, lineHeight = 17.sp)
    Spacer(Modifier.height(10.dp))
    OutlinedButton(
        onClick = onScanner,
        enabled = status.connected,
    ) { Text("Сканер эфира") }
}
