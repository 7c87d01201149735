/*
 * Holds two fixed composable lambdas for a scan screen's top bar: a title text and a back-arrow
 * icon, both coloured with Efir.fg.
 */
package ru.garnedex.app.ui.scan

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import ru.garnedex.app.ui.theme.Efir

object ComposableSingletons {
    /**
     * As an object property, this lambda is created once, so every caller gets the same instance
     * on each recomposition.
     */
    val title: @Composable () -> Unit = @Composable {
        Text(
            "Модуль чрезвычайной связи",
            color = Efir.fg,
            fontWeight = FontWeight.SemiBold,
        )
    }
    /**
     * contentDescription gives accessibility services a spoken label for an icon that has no text.
     */
    val backIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Default.ArrowBack,
            contentDescription = "Назад",
            tint = Efir.fg,
        )
    }
}
