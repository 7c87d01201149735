package ru.garnedex.app.ui.map

import android.graphics.drawable.Drawable

/** Пин узла: drawable и вертикальная точка привязки (anchorV). */
internal class NodePin(val drawable: Drawable, val anchorV: Float)
