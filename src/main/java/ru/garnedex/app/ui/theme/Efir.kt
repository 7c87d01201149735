package ru.garnedex.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Тёмная палитра приложения. */
object Efir {
    /**
     * Values are 0xAARRGGBB. Every entry starts with FF, so all are opaque, and translucency is
     * added later through copy(alpha = ...).
     */
    val bg = Color(0xFF0A0E14)          // deep space
    val bg2 = Color(0xFF0E141D)         // панели/сайдбар
    val panel = Color(0xFF111925)       // поднятая поверхность
    val line = Color(0xFF1E2A3A)        // границы
    val fg = Color(0xFFE6EDF5)          // основной текст
    val fgDim = Color(0xFF8FA3B8)       // вторичный
    val fgMute = Color(0xFF5A6B80)      // приглушённый

    /**
     * Also used as primary in EfirScheme.
     */
    val accent = Color(0xFF00E5D0)      // неоновый циан (основной)
    val accent2 = Color(0xFF0093FF)     // вторичный синий (градиенты с Accent)
    val danger = Color(0xFFFF3B3B)      // ошибка
    val warn = Color(0xFFFFB020)        // внимание

    val bubbleMine = Color(0xFF0B5A4E)  // своё сообщение
    val bubbleOther = Color(0xFF1C2830) // сообщение собеседника
    val meta = Color(0xFFA8BCC8)        // время/статусы
    val green = Color(0xFF3DDC84)       // свежий узел
}
