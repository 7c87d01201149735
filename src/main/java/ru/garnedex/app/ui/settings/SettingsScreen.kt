/*
 * Builds the node settings screen in Jetpack Compose as one scrolling column of sections. It reads
 * the module status and current settings from parameters and reports every change back through
 * callbacks; the only state it keeps is local edit copies and UI flags. Text settings (nickname,
 * encrypted-channel keys, pairing code) go through the shared EditableField, which keeps a draft
 * and a short-lived saved mark. Beacon period is picked with chips, and transmit power uses a
 * slider whose range goes above the legal limit only in test mode, entered by confirming a warning
 * dialog. A developer card opens mail or dialer intents and shows the installed version, and
 * dbmToMw turns dBm into a milliwatt label.
 */
package ru.garnedex.app.ui.settings

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import ru.garnedex.app.ble.ModuleStatus
import ru.garnedex.app.proto.Channels
import ru.garnedex.app.ui.components.GlowCard
import ru.garnedex.app.ui.components.Mono
import ru.garnedex.app.ui.theme.Efir
import ru.garnedex.app.ui.theme.efirBackground
import ru.garnedex.app.ui.theme.glow

// Контакты разработчика. Тап → звонилка/письмо.
private const val DEV_EMAIL = "developer@mail.example"
private const val DEV_PHONE = "+7 900 000-00-00"
/**
 * Digits-only form used only to build the tel: URI; the formatted DEV_PHONE above is only
 * displayed.
 */
private const val DEV_PHONE_RAW = "+79000000000"

/**
 * Настройки узла: имя, код подключения (для модулей без экрана), сканер,
 * маяк, убранные каналы, мощность, ключи шифрованных каналов и контакты
 * разработчика.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    status: ModuleStatus,
    nickname: String,
    onNickname: (String) -> Unit,
    channelPass: (Int) -> String,
    onChannelPass: (Int, String) -> Unit,
    txPower: Int,
    legalMaxPower: Int,
    chipMaxPower: Int,
    onTxPower: (Int) -> Unit,
    beaconSec: Int,
    onBeacon: (Int) -> Unit,
    hiddenChannels: Set<Int>,
    onShowAllChannels: () -> Unit,
    onReboot: () -> Unit,
    onScanner: () -> Unit,
    onPairCode: (Int) -> Unit,
    hasSavedDevice: Boolean,
    onDisconnect: () -> Unit,
    onReconnect: () -> Unit,
    onFindModule: () -> Unit,
    onBack: () -> Unit,
) {
    // Позывной — "как вас видят другие", показываем сразу.
    // Редактирование — inline-сохранение по нажатию на поле.
    val nick = remember(nickname) { mutableStateOf(nickname) }

    // The Scaffold is transparent so the background drawn by efirBackground shows through. That
    // background comes before padding(pad), so it fills the whole area, including the part under
    // the top bar. The scaffold padding sits outside verticalScroll, so content never scrolls
    // under the bar, while the inner 16 dp padding scrolls with the content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Настройки") },
                navigationIcon = { SettingsScreenBackButton(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Efir.bg),
            )
        },
        containerColor = Color.Transparent,
    ) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .efirBackground()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            // Состояние модуля и действия с подключением.
            GlowCard(active = status.connected) {
                // The connection actions are passed through unchanged; this screen does not
                // perform any of them itself.
                ModuleConnectionBlock(status, hasSavedDevice, onFindModule, onReconnect, onDisconnect, onReboot)
            }

            Spacer(Modifier.height(16.dp))

            // nick is seeded from nickname and again whenever it changes. On save it is updated
            // locally so the new name shows at once.
            EditableField(
                label = "Как вас видят другие",
                value = nick.value,
                emptyText = "имя не задано",
                masked = false,
                numeric = false,
                helper = "Имя генерируется автоматически из идентификатора модуля — менять не обязательно.",
                onSave = { nick.value = it; onNickname(it) },
            )

            // Модуль без экрана — код подключения задаётся здесь.
            if (status.connected && !status.hasDisplay) {
                // Shown only for a connected module that reports no display, since only such a
                // module takes its pairing code from this screen.
                Spacer(Modifier.height(22.dp))
                PairCodeSection(status.pairCodeSet, onPairCode)
            }

            Spacer(Modifier.height(22.dp))
            Text("ЭФИР", color = Efir.fgMute, fontSize = 11.sp, letterSpacing = 1.4.sp)
            Spacer(Modifier.height(8.dp))
            GlowCard(accent = Efir.accent) {
                ScannerBlock(status, onScanner)
            }

            Spacer(Modifier.height(22.dp))
            BeaconSection(beaconSec, status.connected, onBeacon)

            // Скрытые каналы — показать снова, если скрыл по ошибке.
            if (hiddenChannels.isNotEmpty()) {
                Spacer(Modifier.height(22.dp))
                HiddenChannelsSection(hiddenChannels, onShowAllChannels)
            }

            Spacer(Modifier.height(22.dp))
            PowerSection(txPower, legalMaxPower, chipMaxPower, onTxPower)

            Spacer(Modifier.height(22.dp))
            Text("КЛЮЧИ ШИФРОВАННЫХ КАНАЛОВ", color = Efir.fgMute, fontSize = 11.sp, letterSpacing = 1.4.sp)
            Text(
                "Пока ключ не задан, канал не подписан: модуль не копит то, что не может прочитать. Одна и та же фраза должна быть введена у всех участников.",
                color = Efir.fgMute, fontSize = 12.sp,
                modifier = Modifier.padding(vertical = 6.dp),
            )
            // Only channels flagged encrypted get a key field, in the order of Channels.ALL.
            for (c in Channels.ALL.filter { it.encrypted }) {
                // A local copy seeded from channelPass once per channel number. While that number
                // stays the same, the stored key is not re-read on recomposition, so a key changed
                // elsewhere does not appear here.
                val pw = remember(c.n) { mutableStateOf(channelPass(c.n)) }
                // Saving updates the local copy first, so the masked dots reflect the new key at
                // once, then reports the channel number and trimmed key. A saved empty string
                // shows the "key not set" text.
                EditableField(
                    label = "${c.icon} ${c.title}",
                    value = pw.value,
                    emptyText = "ключ не задан — канал недоступен",
                    masked = true,
                    numeric = false,
                    helper = "Одна и та же фраза должна быть введена у всех участников канала.",
                    onSave = { pw.value = it; onChannelPass(c.n, it) },
                )
            }

            Spacer(Modifier.height(26.dp))
            Text(
                "ЭФИРНЕТ не является средством связи с экстренными службами и не заменяет вызов 112.",
                color = Efir.fgMute,
                fontSize = 11.sp,
                lineHeight = 15.sp,
            )

            Spacer(Modifier.height(22.dp))
            DeveloperCard()

            Spacer(Modifier.height(40.dp))
        }
    }
}

/** Контакты разработчика Сети ЭФИРНЕТ + версия приложения.
 *  Открывает почту, номер набирается сам (ACTION_DIAL, без CALL_PHONE). */
@Composable
private fun DeveloperCard() {
    // The context from composition is captured by both click lambdas below and is used to start
    // the intents.
    val ctx = LocalContext.current
    GlowCard {
        Text("РАЗРАБОТЧИК СЕТИ ЭФИРНЕТ", color = Efir.fgMute, fontSize = 10.sp, letterSpacing = 1.4.sp)
        Spacer(Modifier.height(8.dp))
        Text("Иванов И.И.", color = Efir.fg, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))
        // Почта и телефон открывают почтовик/звонилку.
        // SENDTO/DIAL не требуют системных прав.
        Text(
            DEV_EMAIL,
            color = Efir.accent,
            fontSize = 14.sp,
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // ACTION_SENDTO with a mailto: URI is handled only by mail apps. If none is
                    // installed, openSafely swallows the failure and the tap does nothing.
                    openSafely(
                        ctx,
                        Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:$DEV_EMAIL")),
                    )
                }
                .padding(vertical = 6.dp),
        )
        Text(
            DEV_PHONE,
            color = Efir.accent,
            fontSize = 14.sp,
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // has to place the call.
                    openSafely(
                        ctx,
                        Intent(Intent.ACTION_DIAL, android.net.Uri.parse("tel:$DEV_PHONE_RAW")),
                    )
                }
                .padding(vertical = 6.dp),
        )
        // appVersion runs on every recomposition of this card, so PackageManager is queried each
        // time.
        Spacer(Modifier.height(12.dp))
        // Версия приложения — чтобы быстро понять, какая сборка установлена.
        Mono("приложение ЭФИРНЕТ ${appVersion(ctx)}", Efir.fgMute, 12)
    }
}

// versionCode: на API 28+ — longVersionCode, раньше — versionCode (Int, deprecation на новых).
private fun appVersion(ctx: Context): String =
    runCatching {
        // Flags 0 request only basic package info, which is enough for versionName and the version
        // code. A lookup failure, such as NameNotFoundException, is caught by runCatching and the
        // result becomes a dash.
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // Example: versionName "1.4" with code 17 yields "1.4 (17)".
        val code = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            pi.longVersionCode
        } else {
            @Suppress("DEPRECATION") pi.versionCode.toLong()
        }
        "${pi.versionName} ($code)"
    }.getOrDefault("—")

private fun openSafely(ctx: Context, intent: Intent) {
    // Any exception from startActivity, such as ActivityNotFoundException when no app handles the
    // intent, is dropped, so a failed tap simply has no effect.
    runCatching { ctx.startActivity(intent) }
}

/**
 * Редактируемое поле: показывает текущее значение (точки вместо скрываемых),
 * тап → меняется на TextField с кнопками Сохранить/Отмена.
 * После сохранения на пару секунд показывается «✓ сохранено».
 */
@Composable
private fun EditableField(
    label: String,
    value: String,
    emptyText: String = "не задано",
    masked: Boolean = false,
    numeric: Boolean = false,
    helper: String? = null,
    onSave: (String) -> Unit,
) {
    // Each field instance starts outside edit mode. A tap on the card turns editing on, and Save
    // or Cancel turns it off.
    var editing by remember { mutableStateOf(false) }
    // Черновик сбрасывается к значению при входе/выходе из редактирования.
    var draft by remember(editing, value) { mutableStateOf(value) }
    // Wall-clock time of the last save, where 0 means no mark. Only whether it is nonzero is read;
    // the timestamp itself makes each save a fresh key for the effect below.
    var savedAt by remember { mutableStateOf(0L) }
    val justSaved = savedAt > 0L

    // Отметка «сохранено» гаснет через 2.5 с.
    LaunchedEffect(savedAt) {
        // The effect restarts on every new savedAt. A second save within 2.5 s therefore cancels
        // the pending delay and keeps the mark for another full 2.5 s. Resetting to 0 restarts the
        // effect once more, and this guard makes that run do nothing.
        if (savedAt > 0L) {
            delay(2500L)
            savedAt = 0L
        }
    }

    // The whole card is the tap target. It is disabled while editing, so taps inside the text
    // field do not re-enter edit mode, and the border switches to the accent colour while editing.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Efir.bg2)
            .border(
                1.dp,
                if (editing) Efir.accent.copy(alpha = 0.5f) else Efir.line,
                RoundedCornerShape(12.dp),
            )
            .clickable(enabled = !editing) { editing = true }
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(label, color = Efir.fgMute, fontSize = 12.sp)
                // While editing, the current value line is hidden and the text field below takes
                // its place.
                if (!editing) {
                    Text(
                        when {
                            value.isEmpty() -> emptyText
                            // One dot per character, capped at 12: a 5-character key shows 5 dots,
                            // and a 20-character key shows 12.
                            masked -> "•".repeat(value.length.coerceAtMost(12))
                            else -> value
                        },
                        color = if (value.isEmpty()) Efir.fgMute else Efir.fg,
                        fontSize = 15.sp,
                        maxLines = 1,
                    )
                }
            }
            // The saved mark takes precedence over the edit icon, so the icon stays hidden for the
            // mark's 2.5 s.
            if (justSaved) {
                Text("✓ сохранено", color = Efir.accent, fontSize = 13.sp)
            } else if (!editing) {
                Icon(Icons.Default.Edit, "Изменить", Modifier.size(18.dp), tint = Efir.fgDim)
            }
        }
        if (editing) {
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = if (numeric) {
                    // This only selects a digit keyboard. No visual transformation is set, so the
                    // typed text itself stays visible in the field.
                    KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                } else {
                    KeyboardOptions.Default
                },
                singleLine = true,
            )
            if (helper != null) {
                Spacer(Modifier.height(6.dp))
                Text(helper, color = Efir.fgMute, fontSize = 11.sp, lineHeight = 15.sp)
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Save passes the trimmed draft (for example, "  abc " becomes "abc"), leaves edit
                // mode and starts the saved mark, whatever onSave then does with the value.
                // Leaving edit mode changes draft's remember key, so the draft is reseeded from
                // value on the next composition.
                Button(
                    onClick = {
                        onSave(draft.trim())
                        editing = false
                        savedAt = System.currentTimeMillis()
                    },
                    modifier = Modifier.glow(Efir.accent, 14.dp, 0.35f),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Efir.accent,
                        contentColor = Color(0xFF04121B),
                    ),
                ) { Text("Сохранить") }
                // Cancel discards the edited text and reports nothing to the caller.
                OutlinedButton(
                    onClick = {
                        draft = value
                        editing = false
                    },
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Efir.fgDim),
                ) { Text("Отмена") }
            }
        }
    }
}

/** Код подключения для модуля без экрана: шесть цифр, хранится в самом модуле. */
@Composable
private fun PairCodeSection(codeSet: Boolean, onSave: (Int) -> Unit) {
    Text("КОД ПОДКЛЮЧЕНИЯ", color = Efir.fgMute, fontSize = 11.sp, letterSpacing = 1.4.sp)
    Spacer(Modifier.height(8.dp))
    // While no custom code is set, the card uses the warning colour and glows, and the status line
    // below turns to the warning colour as well.
    GlowCard(accent = if (codeSet) Efir.accent else Efir.warn, active = !codeSet) {
        Text(
            if (codeSet) "Свой код задан" else "Код не задан — действует заводской",
            color = if (codeSet) Efir.fg else Efir.warn,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "У этого модуля нет экрана, показать случайный код ему негде. Задайте свой — он сохранится в модуле и будет запрашиваться при подключении с любого телефона.",
            color = Efir.fgDim,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
        Spacer(Modifier.height(12.dp))
        // The value is always empty, so the field always shows its prompt and each edit starts
        // from an empty draft; the stored code is never shown back, only codeSet reports it. The
        // trimmed input "123456" is sent as 123456, while "12345" or "12a456" is dropped. Because
        // the code is sent as an Int, "012345" arrives as 12345.
        EditableField(
            label = "Новый код (шесть цифр)",
            value = "",
            emptyText = "нажмите, чтобы задать",
            masked = true,
            numeric = true,
            helper = "Код сохранится в самом модуле и будет запрашиваться при подключении.",
            // Принимаются только ровно шесть цифр, иначе ввод игнорируется.
            onSave = { v ->
                if (v.length == 6 && v.all { it.isDigit() }) onSave(v.toInt())
            },
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Новый код подействует при следующем сопряжении. Чтобы он спросился сразу, удалите модуль в настройках Bluetooth телефона и подключитесь заново.",
            color = Efir.fgMute,
            fontSize = 11.sp,
            lineHeight = 15.sp,
        )
    }
}

/** Период маяка: как часто узел объявляет о себе. */
@Composable
private fun BeaconSection(current: Int, connected: Boolean, onBeacon: (Int) -> Unit) {
    Text("МАЯК", color = Efir.fgMute, fontSize = 11.sp, letterSpacing = 1.4.sp)
    Spacer(Modifier.height(8.dp))
    GlowCard(accent = Efir.accent) {
        Text("Как часто узел объявляет о себе", color = Efir.fg, fontSize = 14.sp)
        Spacer(Modifier.height(4.dp))
        Text(
            "Раз в этот срок модуль отправляет «я здесь» с именем, зарядом и позицией. По этим посылкам вас видят соседи и карта сети.",
            color = Efir.fgDim,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
        Spacer(Modifier.height(12.dp))
        // Период в секундах → подпись кнопки.
        val opts = listOf(0 to "выкл", 15 to "15 с", 30 to "30 с", 60 to "1 мин", 300 to "5 мин", 900 to "15 мин", 1800 to "30 мин")
        // The row scrolls sideways because seven chips may not fit the screen width.
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A chip is highlighted only on an exact match with current, so a period not in the
            // list, such as 120, highlights none. Taps are disabled while disconnected, but the
            // highlight still reflects the current period.
            opts.forEach { (v, lbl) ->
                val on = v == current
                Text(
                    lbl,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (on) Efir.accent else Efir.panel)
                        .clickable(enabled = connected) { onBeacon(v) }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    color = if (on) Color.Black else Efir.fg,
                    fontSize = 13.sp,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        // The cases are checked in order, so 0 is caught before the "<= 30" case. For example, 15
        // gives the frequent-beacon text, 120 gives the balanced text, and 900 gives the
        // rare-beacon text. The warning colour applies to every period up to 30.
        Text(
            when {
                // 0 — маяк выключен: узел молчит о себе, соседи и карта его не видят.
                current == 0 ->
                    "Маяк выключен. Узел продолжает переносить чужие сообщения, но сам о себе не объявляет: на карте его не будет, и соседи не узнают, что он рядом."
                current <= 30 ->
                    "Частый маяк заметно греет эфир и батарею. На общей частоте десяток узлов с таким периодом займут канал одними приветствиями — разумно только для короткой отладки."
                current >= 900 ->
                    "Редкий маяк экономит батарею, но узел успевает выпасть из списка соседей между посылками и выглядит пропавшим, хотя работает."
                else ->
                    "Разумный баланс: узел уверенно держится на карте, эфир почти не занят, батарея тратится на приём, а не на объявления."
            },
            color = if (current == 0 || current <= 30) Efir.warn else Efir.fgMute,
            fontSize = 11.sp,
            lineHeight = 15.sp,
        )
        // The hint appears only while disconnected, matching the disabled chips.
        if (!connected) {
            Spacer(Modifier.height(8.dp))
            Text("Подключите модуль, чтобы изменить период.", color = Efir.fgMute, fontSize = 11.sp)
        }
    }
}

/** Каналы, убранные из списка, — с возможностью вернуть все разом. */
@Composable
private fun HiddenChannelsSection(hidden: Set<Int>, onShowAll: () -> Unit) {
    Text("УБРАННЫЕ КАНАЛЫ", color = Efir.fgMute, fontSize = 11.sp, letterSpacing = 1.4.sp)
    Spacer(Modifier.height(8.dp))
    GlowCard(accent = Efir.accent) {
        // Channel numbers are sorted ascending before being mapped to titles, so the order does
        // not depend on the set's iteration order; {7, 2} lists channel 2's title first.
        Text(
            hidden.sorted().joinToString(", ") { Channels.title(it) },
            color = Efir.fgDim, fontSize = 13.sp, lineHeight = 18.sp,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "Переписка этих каналов цела — скрыт только сам канал в списке.",
            color = Efir.fgMute, fontSize = 11.sp,
        )
        Spacer(Modifier.height(10.dp))
        // A single action restores every hidden channel at once; this section has no per-channel
        // restore.
        OutlinedButton(onClick = onShowAll) { HiddenChannelsButtonContent(hidden) }
    }
}

/** Мощность передатчика: ползунок до легального предела, выше — только в тестовом режиме. */
@Composable
private fun PowerSection(
    txPower: Int,
    legalMaxDbm: Int,
    chipMaxDbm: Int,
    onTxPower: (Int) -> Unit,
) {
    // Тестовый режим сам включается только если прошивка уже говорит >
    // легала — иначе спрашиваем.
    val testMode = remember { mutableStateOf(txPower > legalMaxDbm) }
    // Controls whether the dialog is shown. PowerControls receives this MutableState and the
    // testMode one directly, so it can change them. testMode is remembered without a key: it is
    // computed only on first composition, so a later txPower above the limit does not switch it
    // on.
    val showWarn = remember { mutableStateOf(false) }
    // Reseeded from txPower whenever txPower changes. Any other change to this float stays local
    // until then.
    val slider = remember(txPower) { mutableFloatStateOf(txPower.toFloat()) }
    // The slider's upper bound. For example, with a legal limit of 14 and a chip limit of 22, the
    // range ends at 14 normally and at 22 in test mode.
    val maxDbm = if (testMode.value) chipMaxDbm else legalMaxDbm
    // Computed from the slider position rather than txPower, so the card switches to the danger
    // colour as soon as the slider passes the limit, for example 15 against 14.
    val exceeds = slider.floatValue > legalMaxDbm

    Text("МОЩНОСТЬ ПЕРЕДАТЧИКА", color = Efir.fgMute, fontSize = 11.sp, letterSpacing = 1.4.sp)
    Spacer(Modifier.height(8.dp))
    GlowCard(accent = if (exceeds) Efir.danger else Efir.accent, active = exceeds) {
        PowerControls(
            upper = maxDbm, overLimit = exceeds, value = slider, onPower = onTxPower,
            legalMax = legalMaxDbm, testMode = testMode, showWarning = showWarn, chipMax = chipMaxDbm,
        )
    }

    // Предупреждение про превышение — единственный путь в test mode.
    if (showWarn.value) {
        // Dismissing by tapping outside or by Cancel only hides the dialog. Only the confirm
        // button sets testMode and widens the slider range to the chip limit.
        AlertDialog(
            onDismissRequest = { showWarn.value = false },
            title = { Text("⚠ превышение мощности") },
            text = {
                Column {
                    Text("Вы собираетесь снять ограничение мощности.",
                        color = Efir.fg, fontSize = 14.sp)
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "Передача в эфир с мощностью выше $legalMaxDbm дБм в выбранном диапазоне запрещена. Этот режим существует только для проверки оборудования: измерений на эквивалент нагрузки, работы в экранированной камере, калибровки. Использование его в эфире — нарушение правил использования радиочастот, и отвечает за это владелец модуля.",
                        color = Efir.fgDim, fontSize = 13.sp, lineHeight = 18.sp,
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = { testMode.value = true; showWarn.value = false }) { Text("Я понимаю") }
            },
            dismissButton = {
                TextButton(onClick = { showWarn.value = false }) { Text("Отмена") }
            },
            containerColor = Efir.panel,
        )
    }
}

/** dBm → условные мВт для подписи (10^(dbm/10)). */
internal fun dbmToMw(dbm: Int): String {
    // До 10 мВт — с одним знаком после запятой, дальше — целое число.
    val mw = 10.0.pow(dbm / 10.0)
    // Examples: 5 dBm gives 3.16 mW, shown as "3.2"; 10 dBm gives exactly 10.0, which is not below
    // 10 and is shown as "10"; 27 dBm gives 501.19, truncated to "501". String.format uses the
    // default locale, so the decimal separator can be a comma, as in "3,2".
    return if (mw < 10.0) "%.1f".format(mw) else mw.toInt().toString()
}
