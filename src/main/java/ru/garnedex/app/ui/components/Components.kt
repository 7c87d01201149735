/*
 * Reusable Compose pieces styled from the Efir theme: a pulsing status dot, a gradient card with
 * optional glow, a round icon avatar, monospaced text, an animated mesh backdrop and an SOS
 * button. Each animated piece runs its own infinite transition, so no state is shared between
 * them. Modifier order carries meaning: glow is applied before clip, so the clip does not limit
 * what glow draws, and padding comes last so content sits inside the border.
 */
package ru.garnedex.app.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import ru.garnedex.app.ui.theme.Efir
import ru.garnedex.app.ui.theme.glow

/** Пульсирующая точка статуса */
@Composable
fun StatusDot(active: Boolean, modifier: Modifier = Modifier, size: Dp = 10.dp) {
    val color = if (active) Efir.accent else Efir.fgMute
    // The transition always runs, but when inactive it animates from 1 to 1, so the scale stays at
    // 1.
    val t = rememberInfiniteTransition(label = "dot")
    val scale by t.animateFloat(
        initialValue = 1f,
        targetValue = if (active) 1.35f else 1f,
        animationSpec = infiniteRepeatable(tween(1400, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "scale"
    )
    // The outer box reserves 2.4× the dot size. For the default 10.dp that is 24.dp, while the
    // halo is 22.dp at rest and about 29.7.dp at peak, because scale changes drawing, not layout.
    Box(modifier.size(size * 2.4f), contentAlignment = Alignment.Center) {
        if (active) {
            Box(
                Modifier
                    .size(size * 2.2f)
                    .scale(scale)
                    .background(color.copy(alpha = 0.16f), CircleShape)
            )
        }
        // The solid dot is declared after the halo, so it draws on top of it.
        Box(Modifier.size(size).background(color, CircleShape))
    }
}

/** Стеклянная карточка-блок с необязательным свечением */
@Composable
fun GlowCard(
    modifier: Modifier = Modifier,
    accent: Color = Efir.accent,
    active: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    // When active, the card gets a glow and a border in the accent color at 45% alpha. Otherwise
    // it uses the theme line color.
    Column(
        modifier
            .fillMaxWidth()
            .then(if (active) Modifier.glow(accent, radius = 26.dp, alpha = 0.2f) else Modifier)
            .clip(RoundedCornerShape(16.dp))
            .background(Brush.verticalGradient(listOf(Efir.panel, Efir.panel.copy(alpha = 0.72f))))
            .border(1.dp, if (active) accent.copy(alpha = 0.45f) else Efir.line, RoundedCornerShape(16.dp))
            .padding(16.dp),
        content = content
    )
}

/** Круглый аватар канала с иконкой */
@Composable
fun ChannelAvatar(icon: String, color: Color = Efir.accent, size: Dp = 44.dp) {
    Box(
        Modifier.size(size)
            .glow(color, radius = size / 2, alpha = 0.18f)
            .clip(CircleShape)
            .background(Brush.linearGradient(listOf(color.copy(alpha = 0.22f), Efir.bg2)))
            .border(1.dp, color.copy(alpha = 0.45f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The icon text is sized at 44% of the avatar, so the default 44.dp gives 19.36.sp.
        Text(icon, fontSize = (size.value * 0.44f).sp)
    }
}

/** Моноширинный текст */
@Composable
fun Mono(text: String, color: Color = Efir.fgMute, size: Int = 11) {
    // The size parameter is taken as sp directly.
    Text(text, color = color, fontSize = size.sp, fontFamily = FontFamily.Monospace, letterSpacing = 0.3.sp)
}

/**
 * «Живой» фон эфира:
 * мягко дрейфующие узлы эфирной сети и лёгкие связи между близкими узлами.
 */
@Composable
fun MeshBackdrop(modifier: Modifier = Modifier, nodes: Int = 14, color: Color = Efir.accent) {
    val t = rememberInfiniteTransition(label = "mesh")
    // The phase runs linearly from 0 to 1 over 14 seconds and then restarts.
    val phase by t.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(14000, easing = LinearEasing)),
        label = "t"
    )
    val pts = remember(nodes) {
        // Each node gets a fixed base x, base y and speed from modular arithmetic. For i = 3 this
        // gives 0.11, 0.83 and 0.51. Speed always falls in 0.5 to 0.99. The list is rebuilt only
        // when nodes changes.
        List(nodes) { i -> Triple((i * 37 % 100) / 100f, (i * 61 % 100) / 100f, 0.5f + (i * 17 % 50) / 100f) }
    }
    // Фоновый декор: rng тут не нужен, фикс. «рассеивание» через элементарные дроби
    Canvas(modifier) {
        // Each node wobbles by up to ±6% of the canvas width and height around its base. Its speed
        // sets how many cycles it completes per phase period.
        val positions = pts.map { (bx, by, sp) ->
            Offset(
                (bx + sin((phase * sp + bx) * 2 * Math.PI).toFloat() * 0.06f) * size.width,
                (by + cos((phase * sp + by) * 2 * Math.PI).toFloat() * 0.06f) * size.height
            )
        }
        // Nodes link when closer than 34% of the shorter side, for example 204px on a 1000×600
        // canvas.
        val linkDist = size.minDimension * 0.34f
        // Every unordered pair is checked once, which is 91 pairs for the default 14 nodes.
        for (i in positions.indices) for (j in i + 1 until positions.size) {
            val d = hypot((positions[i].x - positions[j].x).toDouble(), (positions[i].y - positions[j].y).toDouble()).toFloat()
            if (d <= linkDist) {
                // Line alpha fades linearly from 0.13 at zero distance to 0 at the threshold. At
                // half the threshold it is 0.065.
                val a = (1f - d / linkDist) * 0.13f
                drawLine(color.copy(alpha = a), positions[i], positions[j], strokeWidth = 1f)
            }
        }
        positions.forEachIndexed { i, p ->
            val pulse = 0.6f + 0.4f * sin((phase * 2 + i * 0.13f) * 2 * Math.PI).toFloat()
            // Radii are raw pixels, not dp. The faint halo is 16px times pulse and the core is
            // 2.4px times pulse.
            drawCircle(color.copy(alpha = 0.05f), radius = 16f * pulse, center = p)
            drawCircle(color.copy(alpha = 0.55f), radius = 2.4f * pulse, center = p)
        }
    }
}

/** Большая кнопка SOS с пульсом (нажатие вызывает onLongPress) */
@Composable
fun SosButton(onLongPress: () -> Unit, modifier: Modifier = Modifier, compact: Boolean = false) {
    // The compact variant shrinks every dimension and the font. The pulse ring also grows less, to
    // 1.15 instead of 1.5.
    val sz = if (compact) 48.dp else 58.dp
    val ringSize = if (compact) 40.dp else 52.dp
    val btnSize = if (compact) 36.dp else 46.dp
    val pad = if (compact) 12.dp else 18.dp
    val font = if (compact) 11 else 13
    val t = rememberInfiniteTransition(label = "sos")
    val pulse by t.animateFloat(
        1f, if (compact) 1.15f else 1.5f,
        infiniteRepeatable(tween(1100, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "pulse"
    )
    Box(modifier.size(sz), contentAlignment = Alignment.Center) {
        // At full pulse the 52.dp ring draws 78.dp wide, past the 58.dp box, since scale affects
        // drawing only.
        Box(Modifier.size(ringSize).scale(pulse).background(Efir.danger.copy(alpha = 0.14f), CircleShape))
        // onLongPress is passed as onClick, so an ordinary tap triggers it.
        FilledIconButton(
            onClick = onLongPress,
            modifier = Modifier
                .size(btnSize)
                .glow(Efir.danger, radius = pad, alpha = 0.45f),
            shape = CircleShape,
            colors = IconButtonDefaults.filledIconButtonColors(containerColor = Efir.danger)
        ) {
            Text("SOS", color = Color.White, fontSize = font.sp, fontWeight = FontWeight.Bold)
        }
    }
}
