package ru.garnedex.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Тёмная палитра приложения. */
object Efir {
    /**
     * Values are 0xAARRGGBB. Every entry starts with FF, so all are opaque, and translucency is
     * added later through copy(alpha = ...).
     */
    val Bg = Color(0xFF0A0E14)          // deep space
    val Bg2 = Color(0xFF0E141D)         // панели/сайдбар
    val Panel = Color(0xFF111925)       // поднятая поверхность
    val Line = Color(0xFF1E2A3A)        // границы
    val Fg = Color(0xFFE6EDF5)          // основной текст
    val FgDim = Color(0xFF8FA3B8)       // вторичный
    val FgMute = Color(0xFF5A6B80)      // приглушённый

    /**
     * Also used as primary in EfirScheme.
     */
    val Accent = Color(0xFF00E5D0)      // неоновый циан (основной)
    val Accent2 = Color(0xFF0093FF)     // вторичный синий (градиенты с Accent)
    val Danger = Color(0xFFFF3B3B)      // ошибка
    val Warn = Color(0xFFFFB020)        // внимание

    val BubbleMine = Color(0xFF0B5A4E)  // своё сообщение
    val BubbleOther = Color(0xFF1C2830) // сообщение собеседника
    val Meta = Color(0xFFA8BCC8)        // время/статусы
}
