package ru.garnedex.app.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.max

private val efirTypography = Typography()

private val EfirScheme = darkColorScheme(
    primary = Efir.accent,
    onPrimary = Color(0xFF04121B),
    secondary = Efir.accent2,
    background = Efir.bg,
    onBackground = Efir.fg,
    surface = Efir.panel,
    onSurface = Efir.fg,
    surfaceVariant = Efir.bg2,
    onSurfaceVariant = Efir.fgDim,
    error = Efir.danger,
    outline = Efir.line,
)

/** Только тёмная схема: darkTheme на выбор схемы не влияет. */
@Composable
fun GarnedexTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = EfirScheme, typography = efirTypography, content = content)
}

/* ─────────── эффекты свечения ───────────
   В Compose нет box-shadow, поэтому свечение считаем сами.
   Все эффекты рисуются ДО содержимого (:drawBehind) и не меняют размер/раскладку. */

/**
 * Радиальное «пятно» свечения под самим элементом.
 */
fun Modifier.glow(color: Color = Efir.accent, radius: Dp = 24.dp, alpha: Float = 0.45f): Modifier = drawBehind {
    val r = radius.toPx()
    // The fade reaches r past half the longer side. For example, a 100×40 px element with r = 48
    // px gives 50 + 48 = 98 px, so on the short axis the glow extends 78 px past the edge.
    val body = max(size.width, size.height) / 2f + r
    val center = Offset(size.width / 2f, size.height / 2f)
    // Circle and gradient share one radius, so alpha reaches zero exactly at the rim and there is
    // no hard edge.
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(color.copy(alpha = alpha), Color.Transparent),
            center = center, radius = body,
        ),
        radius = body, center = center,
    )
}

/**
 * Мягкое многослойное свечение по форме скруглённого прямоугольника.
 * Рисуется несколькими полупрозрачными скруглёнными прямоугольниками,
 * выходящими за края элемента.
 */
fun Modifier.glowShape(
    color: Color = Efir.accent,
    corner: Dp = 14.dp,
    spread: Dp = 10.dp,
    alpha: Float = 0.30f,
    steps: Int = 6,
): Modifier = drawBehind {
    val c = corner.toPx()
    val s = spread.toPx()
    // The outermost layer is drawn first and inner ones on top. With the defaults, layer alpha
    // runs from 0.025 on the outside to 0.15 innermost, and overlaps build up toward the element.
    // When steps ≤ 0, nothing is drawn.
    for (i in steps downTo 1) {
        val f = i / steps.toFloat()
        val grow = s * f
        drawRoundRect(
            color = color.copy(alpha = alpha * (1f - f + 1f / steps) * 0.5f),
            topLeft = Offset(-grow, -grow),
            size = Size(size.width + 2f * grow, size.height + 2f * grow),
            cornerRadius = CornerRadius(c + grow, c + grow),
        )
    }
}

/**
 * Нижняя подсветка: вертикальный градиент от прозрачного к цвету
 * в нижней части элемента (от 55% высоты до низа).
 */
fun Modifier.edgeGlow(color: Color = Efir.accent, alpha: Float = 0.22f): Modifier = drawBehind {
    drawRect(
        brush = Brush.verticalGradient(
            colors = listOf(Color.Transparent, color.copy(alpha = alpha)),
            startY = size.height * 0.55f, endY = size.height,
        )
    )
}

/** Фон приложения — тёмный с двумя мягкими радиальными подсветками (Accent + Accent2). */
fun Modifier.efirBackground(): Modifier = this.background(Efir.bg).drawBehind {
    // These come after background(Efir.bg) in the chain, so they paint over the solid fill and
    // under content. Their radii scale with the larger side.
    drawRect(Brush.radialGradient(
        listOf(Efir.accent.copy(alpha = 0.09f), Color.Transparent),
        center = Offset(size.width * 0.85f, size.height * 0.05f), radius = size.maxDimension * 0.6f))
    drawRect(Brush.radialGradient(
        listOf(Efir.accent2.copy(alpha = 0.07f), Color.Transparent),
        center = Offset(size.width * 0.05f, size.height * 0.35f), radius = size.maxDimension * 0.5f))
}
