/*
 * Shows mesh nodes, received alarms, the phone's own position and a user-picked point, either on
 * an OSMDroid map or as a sorted list. MapScreen keeps three pieces of state: the MapView captured
 * in the AndroidView factory, the list/map toggle and the picked point. Each AndroidView update
 * clears all overlays and rebuilds them from nodes, alarms, myPosition and picked. It also adds a
 * long-press receiver that writes picked, which reruns the update and fills PickedPointBar. Marker
 * icons are bitmaps drawn by nodePin and dotDrawable, and a null onSendPoint disables sending.
 */
package ru.garnedex.app.ui.map

import android.preference.PreferenceManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import ru.garnedex.app.data.MessageEntity
import ru.garnedex.app.data.NodeEntity
import ru.garnedex.app.proto.EfirGeo
import ru.garnedex.app.ui.components.Mono
import ru.garnedex.app.ui.theme.Efir

/** Пин узла, давно не выходившего в эфир. */
private val StaleAmber = Color(0xFF9A7526)

/** Пин местоположения самого телефона. */
private val MeWhite = Color(0xFFF2EDE3)

/**
 * Карта мониторинга (OSMDroid — OpenStreetMap, без API-ключа).
 *
 * Пины узлов подписаны именем узла (или hex-номером, если имени нет). Цвет пина
 * зависит от того, выходил ли узел в эфир за последние 15 минут: свежие — цветом
 * warn, давно молчащие — StaleAmber.
 * Точки цвета danger — полученные тревоги; пин «Я» — твоё местоположение.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapScreen(
    nodes: List<NodeEntity>,
    alarms: List<MessageEntity>,
    myPosition: EfirGeo?,
    focus: Pair<Double, Double>?,
    onSendPoint: ((lat: Double, lon: Double) -> Unit)?,
    onWriteTo: (Int) -> Unit,
    onBack: () -> Unit,
) {
    // Set only by the AndroidView factory, so the МОЁ МЕСТО action does nothing until the map view
    // has been created at least once.
    var mapRef by remember { mutableStateOf<MapView?>(null) }
    /** Режим списка вместо карты: те же узлы списком. */
    var listMode by remember { mutableStateOf(false) }
    /** Точка, выбранная пользователем на карте, — чтобы отправить её. */
    var picked by remember { mutableStateOf<GeoPoint?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("КАРТА СВЯЗИ", color = Efir.accent, fontSize = 17.sp,
                            fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
                        Text("свои шлюзы · тревоги друзей · твоя позиция", color = Efir.fgMute, fontSize = 11.sp)
                    }
                },
                navigationIcon = {
                    TextButton(onClick = onBack) { Text("←", color = Efir.fgDim, fontFamily = FontFamily.Monospace) }
                },
                actions = {
                    TextButton(onClick = {
                        listMode = !listMode
                    }) { Text(if (listMode) "КАРТА" else "СПИСОК", color = Efir.fgDim, fontFamily = FontFamily.Monospace) }
                    TextButton(onClick = {
                        myPosition?.let {
                            // Both a known position and a created map are needed; if either is
                            // null the tap is silently ignored.
                            mapRef?.let { m ->
                                m.controller.setZoom(15.0)
                                m.controller.setCenter(GeoPoint(it.lat, it.lon))
                            }
                        }
                    }) { Text("МОЁ МЕСТО", color = Efir.accent, fontFamily = FontFamily.Monospace) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Efir.bg),
            )
        },
        containerColor = Efir.bg,
    ) { pad ->
        if (listMode) {
            // Switching to the list removes the AndroidView from composition. Returning to map
            // mode runs the factory again, so the map restarts at its initial zoom and center
            // before update applies focus.
            NodeList(nodes, myPosition, onWriteTo, Modifier.padding(pad))
        } else {
        Box(Modifier.fillMaxSize().padding(pad)) {
        // The factory runs once per view creation. Update reruns on recomposition and whenever
        // state it reads, such as picked, changes.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { c ->
                Configuration.getInstance().load(c, PreferenceManager.getDefaultSharedPreferences(c))
                Configuration.getInstance().userAgentValue = "GARNEDEX/1.0"
                MapView(c).apply {
                    setTileSource(TileSourceFactory.MAPNIK)
                    setMultiTouchControls(true)
                    // Тайлы подложки грузятся из сети.
                    setUseDataConnection(true)
                    // Initial view only. Later repositioning comes from the МОЁ МЕСТО action or
                    // from focus in update.
                    controller.setZoom(5.0)
                    controller.setCenter(GeoPoint(55.75, 37.62))
                    // Captures the view so the top-bar actions, which live outside AndroidView,
                    // can move the map.
                    mapRef = this
                }
            },
            update = { map ->
                map.overlays.clear()
                // Пины узлов с именем; цвет зависит от того, давно ли узел выходил в эфир.
                nodes.filter { it.lat != null && it.lon != null }.forEach { n ->
                    val fresh = System.currentTimeMillis() - n.lastSeen < 900_000L   // 15 минут
                    // An unnamed node is labelled by its id in eight hex digits, e.g. 255 becomes
                    // 000000FF. Freshness above means lastSeen within 900 000 ms, so a node heard
                    // 10 minutes ago (600 000 ms) is fresh and one heard 16 minutes ago is not.
                    val title = n.name.ifEmpty { "%08X".format(n.id) }
                    val m = Marker(map).apply {
                        position = GeoPoint(n.lat!!, n.lon!!)
                        setTitle(title)
                        setSnippet("батарея ${n.battery}% · RSSI ${n.rssi} · SNR ${"%.1f".format(n.snr)}" +
                            if (fresh) "\nв сети" else "\nдавно не выходил")
                        // The same title string feeds both the drawn label and the marker title,
                        // so the pin text matches its info window.
                        val pin = nodePin(map.context, title, if (fresh) Efir.warn else StaleAmber, fresh)
                        icon = pin.drawable
                        // anchorV is the share of bitmap height at the circle's center, so the
                        // circle rather than the label plate sits on the coordinate.
                        setAnchor(Marker.ANCHOR_CENTER, pin.anchorV)
                    }
                    map.overlays.add(m)
                }
                // Тревоги — крупные точки цвета danger.
                alarms.filter { it.lat != null }.forEach { a ->
                    val m = Marker(map).apply {
                        position = GeoPoint(a.lat!!, a.lon!!)
                        // The sender is shown in the same eight-digit hex form used for unnamed
                        // nodes.
                        title = "🆘 ТРЕВОГА от %08X".format(a.src)
                        snippet = a.text
                        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                        // The size is 34 raw pixels, not density-scaled, which is slightly larger
                        // than the 30-pixel picked-point dot.
                        icon = dotDrawable(map.context, Efir.danger, 34)
                    }
                    map.overlays.add(m)
                }
                // Своё местоположение — с подписью «Я», чтобы отличить от пинов шлюзов.
                myPosition?.let { p ->
                    val me = Marker(map).apply {
                        position = GeoPoint(p.lat, p.lon)
                        title = "Я"
                        // The fresh flag is always true here, so the «Я» pin always gets the bold
                        // label and the bordered plate.
                        val pin = nodePin(map.context, "Я", MeWhite, true)
                        icon = pin.drawable
                        setAnchor(Marker.ANCHOR_CENTER, pin.anchorV)
                    }
                    map.overlays.add(me)
                }
                // Выбранная точка для отправки — метка цвета accent.
                picked?.let { pt ->
                    map.overlays.add(Marker(map).apply {
                        // Update reads picked here. A long press that changes it therefore reruns
                        // update, and this marker appears.
                        position = pt
                        title = "Выбранная точка"
                        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                        icon = dotDrawable(map.context, Efir.accent, 30)
                    })
                }
                // Долгое нажатие по карте ставит точку для отправки.
                // Оверлей пересоздаётся вместе с прочими при каждом update.
                map.overlays.add(MapEventsOverlay(object : MapEventsReceiver {
                    // Short taps are not consumed and stay available to other overlays.
                    override fun singleTapConfirmedHelper(p: GeoPoint) = false
                    override fun longPressHelper(p: GeoPoint): Boolean {
                        // Writing Compose state from the map callback triggers the rebuild that
                        // adds the picked marker and switches PickedPointBar from its hint to the
                        // point panel. Returning true consumes the long press.
                        picked = p
                        return true
                    }
                }))
                // Если задан фокус — приближаем карту к нему.
                focus?.let { (lat, lon) ->
                    map.controller.setZoom(14.0)
                    // This is applied on every update while focus is non-null, so each rebuild
                    // recenters the map on focus at zoom 14.
                    map.controller.setCenter(GeoPoint(lat, lon))
                }
                map.invalidate()
            },
        )
        // Панель выбранной точки — поверх карты.
        PickedPointBar(
            point = picked,
            connected = onSendPoint != null,
            onSend = { pt -> onSendPoint?.invoke(pt.latitude, pt.longitude); picked = null },
            onClear = { picked = null },
            modifier = Modifier.align(Alignment.BottomCenter),
        )
        }
        }
    }
}

/**
 * Панель выбранной на карте точки. Долгое нажатие ставит её; «Отправить» передаёт
 * координаты в [onSend]. Пока точки нет — короткая подсказка.
 */
@Composable
private fun PickedPointBar(
    point: GeoPoint?,
    connected: Boolean,
    onSend: (GeoPoint) -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Outer 12 dp padding keeps a margin from the screen edge. Clip comes before background so the
    // panel fill has rounded corners, and the inner 14 dp padding keeps the content inside it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(12.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Efir.panel.copy(alpha = 0.94f))
            .padding(14.dp),
    ) {
        if (point == null) {
            Text("Долгое нажатие по карте — поставить точку и отправить её в чат.",
                color = Efir.fgMute, fontSize = 12.sp, lineHeight = 16.sp)
            // With no point, only the hint is emitted and the rest of the column is skipped.
            return@Column
        }
        Text("Выбранная точка", color = Efir.fg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // Five decimals are shown, e.g. 55.7512345 displays as 55.75123.
        Mono("%.5f, %.5f".format(point.latitude, point.longitude), color = Efir.fgDim, size = 12)
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The button is disabled when connected is false, which MapScreen passes when
            // onSendPoint is null. MapScreen's onSend also clears picked after sending.
            Button(
                onClick = { onSend(point) },
                enabled = connected,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Efir.accent, contentColor = Color(0xFF04121B),
                ),
            ) { Text("ОТПРАВИТЬ В ЧАТ", fontFamily = FontFamily.Monospace, fontSize = 12.sp) }
            OutlinedButton(
                onClick = onClear,
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = Efir.fgDim,
                ),
            ) { Text("СБРОС", fontFamily = FontFamily.Monospace, fontSize = 12.sp) }
        }
        // This shows the reason the send button is disabled.
        if (!connected) {
            Spacer(Modifier.height(6.dp))
            Text("Модуль не подключён — отправить некуда.", color = Efir.warn, fontSize = 11.sp)
        }
    }
}

/**
 * Все узлы списком, по свежести: новые сверху.
 */
@Composable
private fun NodeList(list: List<NodeEntity>, geo: EfirGeo?, onWriteTo: (Int) -> Unit, modifier: Modifier = Modifier) {
    // now is taken on each recomposition, while the sort below is cached until a different list
    // instance arrives.
    val now = System.currentTimeMillis()
    val sorted = remember(list) { list.sortedByDescending { it.lastSeen } }
    // An empty list shows a single label instead of a blank screen.
    Box(modifier) { NodeList(sorted, now) { n -> onWriteTo(n.id) } }
}

/**
 * Пин с именем: кружок «лого» и под ним скруглённая пластинка с подписью. Возвращает
 * картинку и долю её высоты, приходящуюся на центр кружка, — так пин встаёт на точку
 * координаты центром кружка.
 *
 * Свежий узел — жирная подпись, плотная пластинка и рамка цвета состояния; давний —
 * обычная подпись, более прозрачная пластинка без рамки.
 */
private fun nodePin(ctx: android.content.Context, label: String, color: Color, fresh: Boolean): NodePin {
    // All sizes scale by screen density. At density 2 the circle is 44 px, the padding 6 px and
    // the text 26 px.
    val d = ctx.resources.displayMetrics.density
    val dot = 22f * d          // диаметр кружка «лого»
    val border = 2f * d
    val pad = 3f * d
    val tp = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 13f * d
        typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT,
            if (fresh) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
        textAlign = android.graphics.Paint.Align.CENTER
    }
    val fm = tp.fontMetrics
    val textH = fm.descent - fm.ascent
    // The plate is the measured text width plus 6 dp on each side.
    val plateW = tp.measureText(label) + 6f * d * 2f
    val plateH = textH + pad * 2f
    // The bitmap is as wide as the wider of circle and plate. Both are centered on cx, so a short
    // label sits centered under the circle.
    val w = maxOf(dot, plateW)
    // The plate starts pad below the circle, and the bitmap ends at the plate's bottom.
    val top = dot + pad
    val bottom = plateH + top

    // Sizes are rounded up so fractional pixel sizes do not crop the plate's right or bottom edge.
    val bmp = android.graphics.Bitmap.createBitmap(kotlin.math.ceil(w).toInt(), kotlin.math.ceil(bottom).toInt(),
        android.graphics.Bitmap.Config.ARGB_8888)
    val c = android.graphics.Canvas(bmp)
    val p = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
    val cx = w / 2f
    // The circle touches the top edge, and its radius equals cy, half of dot.
    val cy = dot / 2f

    // Кружок: полупрозрачный ореол и ядро с тёмной обводкой.
    p.color = color.copy(alpha = if (fresh) 0.30f else 0.18f).toArgb()
    // The halo fills the full radius, the core 0.55 of it, and the dark outline is traced around
    // the core.
    c.drawCircle(cx, cy, cy, p)
    p.color = color.toArgb()
    c.drawCircle(cx, cy, cy * 0.55f, p)
    p.color = android.graphics.Color.parseColor("#0B0B0D")
    p.style = android.graphics.Paint.Style.STROKE
    // The outline width is 0.7 of border, i.e. 1.4 dp.
    p.strokeWidth = border * 0.7f
    c.drawCircle(cx, cy, cy * 0.55f, p)
    // Paint is switched back to fill so the plate drawn next is solid.
    p.style = android.graphics.Paint.Style.FILL

    // Подпись в скруглённой пластинке — имя читается на любой подложке.
    val r = 4f * d
    val left = cx - plateW / 2f
    val right = plateW / 2f + cx
    // The fresh plate uses a higher alpha in its ARGB string than the stale one, so it is more
    // opaque.
    p.color = android.graphics.Color.parseColor(if (fresh) "#F20B0B0D" else "#C00B0B0D")
    c.drawRoundRect(left, top, right, bottom, r, r, p)
    if (fresh) {
        // Тонкая рамка цвета состояния — отдельным обводом, заливка при этом прежняя.
        p.color = color.copy(alpha = 0.75f).toArgb()
        p.style = android.graphics.Paint.Style.STROKE
        p.strokeWidth = 1f * d
        c.drawRoundRect(left, top, right, bottom, r, r, p)
        p.style = android.graphics.Paint.Style.FILL
    }
    tp.color = color.toArgb()
    // Верх текста — с отступом pad от верха пластинки; базовая линия из метрик шрифта.
    val baseline = top + pad - fm.ascent
    c.drawText(label, cx, baseline, tp)

    // As an example, at density 2 with a 30 px text height, plateH is 42, bottom is 50 + 42 = 92,
    // and anchorV = 22 / 92 ≈ 0.24.
    return NodePin(android.graphics.drawable.BitmapDrawable(ctx.resources, bmp), cy / bottom)
}

/** Простой кружочек-пин нужного [color] и диаметра [sizePx]. */
private fun dotDrawable(ctx: android.content.Context, color: Color, sizePx: Int = 26):
    android.graphics.drawable.Drawable {
    // sizePx is used as raw pixels with no density scaling, so the dot looks smaller on denser
    // screens.
    val bmp = android.graphics.Bitmap.createBitmap(sizePx, sizePx, android.graphics.Bitmap.Config.ARGB_8888)
    val c = android.graphics.Canvas(bmp)
    val p = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
    // The layout matches nodePin's circle: a halo at alpha 0.25, a core of 0.55 radius, and a dark
    // 2-pixel outline around the core.
    val half = sizePx / 2f
    p.color = color.copy(alpha = 0.25f).toArgb()
    c.drawCircle(half, half, half, p)
    p.color = color.toArgb()
    c.drawCircle(half, half, half * 0.55f, p)
    p.color = android.graphics.Color.parseColor("#0B0B0D")
    p.style = android.graphics.Paint.Style.STROKE
    p.strokeWidth = 2f
    c.drawCircle(half, half, half * 0.55f, p)
    return android.graphics.drawable.BitmapDrawable(ctx.resources, bmp)
}
