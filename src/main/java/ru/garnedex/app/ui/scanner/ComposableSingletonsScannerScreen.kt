/*
 * Holds fixed Compose content for the scanner screen as object fields, so each reference returns
 * the same lambda instead of a new one being built on every recomposition. All user-facing text is
 * in Russian, and all colours come from the Efir theme. Each lambda's receiver type limits where
 * it can be invoked: noModuleCard must run inside a ColumnScope parent, and hints must run inside
 * a LazyItemScope.
 */
package ru.garnedex.app.ui.scanner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.garnedex.app.ui.theme.Efir

// Composable lambdas shared by the scanner screen: top bar title, back icon,
// "module not connected" card and the hint shown below the scan list.
object ComposableSingletonsScannerScreen {
    internal val title: @Composable () -> Unit = {
        Text(
            text = "Сканер эфира",
            color = Efir.fg,
            fontWeight = FontWeight.SemiBold,
        )
    }

    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "Назад",
            tint = Efir.fg,
        )
    }

    /**
     * Two lines of text set 4dp apart: a bold heading, then a dimmer note saying the module, not
     * the phone, does the listening.
     */
    internal val noModuleCard: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "Модуль не подключён",
            color = Efir.fg,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = "Смотрит в эфир модуль, а не телефон — без него сканировать нечем.",
            color = Efir.fgDim,
            fontSize = 13.sp,
        )
    }

    /**
     * Because the receiver is LazyItemScope, this can only be used as an item of a lazy list; the
     * 8dp top padding separates it from the rows above.
     */
    internal val hints: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(top = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Explains that a quiet result does not mean there are no nodes, since nodes announce
            // only every few minutes and each profile gets two seconds per cycle.
            Text(
                text =
                    "«Тихо» не значит «никого нет»: узлы объявляют о себе раз в минуты, " +
                        "а на каждый профиль приходится две секунды из цикла. Оставьте обзор на пару минут — картина накопится.",
                color = Efir.fgMute,
                fontSize = 11.sp,
                lineHeight = 15.sp,
            )
            Spacer(modifier = Modifier.height(6.dp))
            // Warns that a strong nearby transmitter can appear under several networks because
            // their bands overlap, and advises trusting the row with the higher level.
            Text(
                text =
                    "И наоборот: сильный передатчик рядом может отметиться сразу у нескольких сетей. " +
                        "Полосы у них разные и перекрываются, поэтому соседний профиль иногда ловит чужую посылку краем. " +
                        "Верить стоит той строке, где уровень выше.",
                color = Efir.fgMute,
                fontSize = 11.sp,
                lineHeight = 15.sp,
            )
        }
    }
}
