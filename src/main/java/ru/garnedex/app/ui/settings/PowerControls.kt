/*
 * Draws the transmit power block inside a column: a dBm readout with an approximate milliwatt
 * value, a slider, range labels, and a test mode switch with a legal warning. The slider updates
 * the shared value state on every drag move, but it reports to onPower only when the drag ends.
 * The switch never turns test mode on by itself; it only raises showWarning. Turning test mode off
 * clears testMode and pulls the level back down to legalMax. While overLimit is true, the readout,
 * label and slider use the danger colour.
 */
package ru.garnedex.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garnedex.app.ui.components.Mono
import ru.garnedex.app.ui.theme.Efir

/**
 * Блок мощности: слайдер, показания и тестовый режим.
 */
@Composable
internal fun ColumnScope.PowerControls(
    upper: Int,
    overLimit: Boolean,
    value: MutableFloatState,
    onPower: (Int) -> Unit,
    legalMax: Int,
    testMode: MutableState<Boolean>,
    showWarning: MutableState<Boolean>,
    chipMax: Int,
) {
    // The state is read once, so the readout and the slider show the same number in this
    // composition, and this scope recomposes whenever the value changes.
    val sliderValue = value.floatValue
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "${sliderValue.toInt()} дБм",
            color = if (overLimit) Efir.danger else Efir.accent,
            fontSize = 22.sp, fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.width(10.dp))
        // The milliwatt figure comes from dbmToMw applied to the truncated integer dBm, the same
        // integer shown in the readout.
        Mono(
            "≈ ${dbmToMw(sliderValue.toInt())} мВт",
            if (overLimit) Efir.danger else Efir.fgDim, size = 12,
        )
        Spacer(Modifier.weight(1f))
        if (overLimit) Text("ВНЕ НОРМЫ", color = Efir.danger, fontSize = 10.sp, letterSpacing = 1.sp)
    }
    // The range 2..upper with upper - 3 steps gives one stop per whole dBm; for example, upper =
    // 20 gives 17 steps and stops 2, 3, …, 20. maxOf keeps steps from going negative when upper is
    // below 3.
    Slider(
        value = sliderValue,
        onValueChange = { value.floatValue = it },
        valueRange = 2f..upper.toFloat(),
        steps = maxOf(upper - 3, 0),
        onValueChangeFinished = { onPower(value.floatValue.toInt()) },
        colors = SliderDefaults.colors(
            thumbColor = if (overLimit) Efir.danger else Efir.accent,
            activeTrackColor = if (overLimit) Efir.danger else Efir.accent,
            inactiveTrackColor = Efir.line,
        ),
    )
    Row(verticalAlignment = Alignment.Top) {
        // This label repeats the slider's fixed lower bound, while the right label shows legalMax
        // rather than upper.
        Mono("2 дБм", Efir.fgMute, size = 10)
        Spacer(Modifier.weight(1f))
        Mono("предел диапазона: $legalMax дБм", Efir.fgDim, size = 10)
    }
    Spacer(Modifier.height(6.dp))
    Text(
        "Меньшая мощность экономит батарею и снижает помехи соседям. " +
            "На дальность сильнее влияет высота антенны, а не ватты.",
        color = Efir.fgMute, fontSize = 11.sp, lineHeight = 15.sp,
    )

    Spacer(Modifier.height(12.dp))
    HorizontalDivider(color = Efir.line)
    Spacer(Modifier.height(10.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Switching on only opens the warning through showWarning. Switching off takes effect at
        // once, with no confirmation step.
        Switch(
            checked = testMode.value,
            onCheckedChange = { enable ->
                if (enable) {
                    // Включение — через отдельное предупреждение;
                    // сам testMode здесь не меняется.
                    showWarning.value = true
                } else {
                    // The flag is cleared first, and the level is clamped only if it is above the
                    // limit. For example, a level of 27 with legalMax 20 sets the slider to 20 and
                    // calls onPower(20), while a level of 15 is left as it is and onPower is not
                    // called.
                    testMode.value = false
                    // Тест-режим выключается — если уровень выше легального,
                    // возвращаем в лимит.
                    if (value.floatValue > legalMax.toFloat()) {
                        value.floatValue = legalMax.toFloat()
                        onPower(legalMax)
                    }
                }
            },
            colors = SwitchDefaults.colors(
                checkedThumbColor = Efir.danger,
                checkedTrackColor = Efir.danger.copy(alpha = 0.4f),
            ),
        )
        Spacer(Modifier.width(10.dp))
        Column {
            Text("Режим испытаний оборудования", color = Efir.fg, fontSize = 14.sp)
            Text(
                "Открывает мощность до предела чипа ($chipMax дБм)",
                color = Efir.fgMute, fontSize = 11.sp,
            )
        }
    }
    // The warning text is shown only while testMode is true, so it disappears as soon as the
    // switch is turned off.
    if (testMode.value) {
        Spacer(Modifier.height(10.dp))
        Text(
            "Передача выше $legalMax дБм в эфир запрещена. " +
                "Режим предназначен только для проверки оборудования на эквивалент антенны (нагрузку) " +
                "или в экранированной камере. Ответственность за нарушение несёт владелец модуля.",
            color = Efir.danger, fontSize = 12.sp, lineHeight = 16.sp,
        )
    }
}
