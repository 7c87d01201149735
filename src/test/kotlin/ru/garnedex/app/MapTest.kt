/*
 * Runs the whole app under Robolectric and checks the map screen against a module connected by
 * AppRule: hear() injects received packets, every wait calls settle(), and the repository's node
 * and message flows are read directly. Beacons, an alarm and a simulated GPS fix must become
 * osmdroid markers, a synthetic long press must send a point packet, and list mode must open a
 * direct chat. Raw beacon bytes must decode into NodeEntity fields and age into an online or
 * minutes-ago status, and JSON scan events must drive the air-scanner screen.
 */
package ru.garnedex.app

import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import ru.garnedex.app.data.NodeEntity
import ru.garnedex.app.proto.EfirGeo
import ru.garnedex.app.proto.EfirPacket
import ru.garnedex.app.ui.EfirViewModel

@RunWith(AndroidJUnit4::class)
class MapTest {
    @get:Rule val app = AppRule()
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Takes one snapshot of all stored nodes by blocking on the first emission of the repository
     * flow.
     */
    private fun nodes() = runBlocking { app.repo.nodes.all().first() }

    /** A beacon body: status, capabilities, flags (bit 0: position follows), then the info name. */
    private fun beacon(src: Int, name: String, geo: EfirGeo?, infoLen: Int = name.toByteArray().size) =
        EfirPacket(type = 0, channel = 0, src = src, msgId = src and 0xFFFF, payload =
            byteArrayOf(80, 1, 4, if (geo != null) 1 else 0) + (geo?.toBytes() ?: ByteArray(0)) +
                byteArrayOf(infoLen.toByte()) + name.toByteArray())

    /**
     * Depth-first search of the view tree for the first MapView; the map is a classic View,
     * reached from the window's decor view rather than through Compose semantics.
     */
    private fun findMap(v: View): MapView? = v as? MapView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findMap(g.getChildAt(it)) } }

    /** Pins from beacons, alarms and own position; list mode writes a DM; a long press sends a point. */
    @Test fun map(): Unit = with(app.compose) {
        val module = app.connect()
        module.hear(beacon(0x0A01, "Берёза", EfirGeo(55.0, 37.0)))
        module.hear(beacon(0x0A02, "", null))
        // A type-10 packet on channel 1 whose payload is just a position is expected to be stored
        // as an alarm, while its sender 0x0A03 is not among the two nodes awaited below.
        module.hear(EfirPacket(type = 10, channel = 1, ttl = 7, src = 0x0A03, msgId = 3, payload = EfirGeo(56.0, 38.0).toBytes()))
        shadowOf(ctx.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.5; longitude = 37.5 })
        waitUntil(5_000) { module.settle(); nodes().size == 2 && runBlocking { app.repo.messages.alarms().first() }.isNotEmpty() }

        onNodeWithText("Карта").performClick()
        waitUntil(5_000) { app.shown("КАРТА СВЯЗИ") }
        val map = findMap(activity.window.decorView)!!
        // Three pins: Берёза, the alarm titled with its sender as eight hex digits, and own
        // position as Я; beacon 0x0A02 carried no position and gets none.
        waitUntil(5_000) { map.overlays.filterIsInstance<Marker>().size == 3 }
        assertEquals(setOf("Берёза", "🆘 ТРЕВОГА от 00000A03", "Я"), map.overlays.filterIsInstance<Marker>().map { it.title }.toSet())
        onNodeWithText("МОЁ МЕСТО").performClick()
        // The simulated fix was 55.5, so the button must centre the map there within a thousandth
        // of a degree.
        assertEquals(55.5, map.mapCenter.latitude, 1e-3)

        // A long press on the map picks a point; it goes into the open chat.
        runOnUiThread {
            val (x, y) = map.width / 2f to map.height / 2f
            val t = SystemClock.uptimeMillis()
            map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
            // Advancing the main looper past the long-press timeout lets the delayed long-press
            // callback fire while the touch is still down, before UP arrives.
            ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100L, TimeUnit.MILLISECONDS)
            map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        }
        onNodeWithText("ОТПРАВИТЬ В ЧАТ").performClick()
        waitUntil(5_000) { module.settle(); module.packets.any { it.type == 9 } }
        // Type 9 is the point packet; exactly one must exist, and its payload must decode as
        // EfirGeo near 55.5, where the map was centred.
        val point = EfirGeo.fromBytes(module.packets.single { it.type == 9 }.payload)!!
        assertEquals(55.5, point.lat, 0.5)

        onNodeWithText("СПИСОК").performClick()
        onNodeWithText("00000A02", substring = true).assertExists()
        val row = onNodeWithText("Берёза").fetchSemanticsNode().boundsInRoot.center.y
        // The ✉ buttons look alike, so the one for Берёза is picked by vertical position: its
        // centre within 20 px of that row's centre.
        onNode(hasText("✉") and SemanticsMatcher("в ряду «Берёза»") { abs(it.boundsInRoot.center.y - row) < 20f }).performClick()
        waitUntil(5_000) { app.shown("Личное сообщение") }
        val vm = androidx.lifecycle.ViewModelProvider(activity)[EfirViewModel::class.java]
        // Writing a DM opens channel 27, titled Личное сообщение in Channels, with the peer's node
        // id 0x0A01 as the open group.
        assertEquals(27 to 0x0A01, vm.openChannel.value to vm.openGroup.value)
    }

    /** Beacons with and without position and with a bad info length; the 15-minute online rule. */
    @Test fun beaconsAndFreshness(): Unit = with(app.compose) {
        val module = app.connect()
        onNodeWithText("Карта").performClick()
        onNodeWithText("СПИСОК").performClick()
        onNodeWithText("Пока тишина в эфире").assertExists()
        module.hear(beacon(0x0B01, "Кедр", EfirGeo(60.0, 30.0)))
        // infoLen 40 claims more name bytes than follow; the node is still stored, with an empty
        // name, as asserted below.
        module.hear(beacon(0x0B02, "Ель", null, infoLen = 40))
        waitUntil(5_000) { module.settle(); nodes().size == 2 }
        val byId = nodes().associateBy { it.id }
        assertEquals("Кедр", byId.getValue(0x0B01).name)
        assertEquals(60.0, byId.getValue(0x0B01).lat!!, 1e-7)
        // Battery 80 and firmware 1.4 come from the fixed bytes 80, 1 and 4 that beacon() writes
        // before the position flag.
        assertEquals(80, byId.getValue(0x0B01).battery)
        assertEquals("1.4", byId.getValue(0x0B01).fw)
        assertEquals("", byId.getValue(0x0B02).name)
        assertNull(byId.getValue(0x0B02).lat)

        runBlocking {
            val now = System.currentTimeMillis()
            // Written straight to the repository with lastSeen 14 and 16 minutes back, one on each
            // side of the 15-minute online limit.
            app.repo.nodes.upsert(NodeEntity(0x0B03, "Свежий", lastSeen = now - 14 * 60_000))
            app.repo.nodes.upsert(NodeEntity(0x0B04, "Давний", lastSeen = now - 16 * 60_000))
        }
        waitUntil(5_000) { app.shown("Давний") }
        // The status line stands right under the node's name.
        fun statusUnder(name: String, status: String) = onNodeWithText(name).fetchSemanticsNode().boundsInRoot.bottom.let { y ->
            onAllNodesWithText(status, substring = true).fetchSemanticsNodes().any { abs(it.boundsInRoot.top - y) < 4f }
        }
        // Свежий counts as online; Давний, past the limit, shows its age in whole minutes instead.
        assertTrue(statusUnder("Свежий", "в сети"))
        assertTrue(statusUnder("Давний", "16 мин назад"))
    }

    /** Occupancy sweep and heard networks from the module's scan events; stop. */
    @Test fun airScanner(): Unit = with(app.compose) {
        val module = app.connect()
        // Lists the mode of every scan command the module has received, in order, so each wait
        // compares the whole history.
        fun scans() = module.commands.filter { it.getString("cmd") == "scan" }.map { it.getString("mode") }
        onNodeWithContentDescription("Настройки").performClick()
        onNode(hasText("Сканер эфира") and hasClickAction()).performScrollTo().performClick()
        onNodeWithText("Занятость").performClick()
        waitUntil(5_000) { module.settle(); scans() == listOf("rssi") }
        module.event(JSONObject().put("ev", "scan").put("state", "start").put("mode", "rssi"))
        // One sweep result: start 868.7, step 0.1 and six readings, so reading i stands for 868.7
        // + 0.1·i MHz.
        module.event(JSONObject().put("ev", "scan").put("mode", "rssi").put("from", 868.7).put("step", 0.1)
            .put("r", JSONArray(listOf(-90, -120, -101, -99, -110, -97))))
        waitUntil(5_000) { module.settle(); app.shown("Самая тихая частота") }
        // The lowest reading, -120, is at index 1, giving 868.7 + 0.1 = 868.800 MHz, printed with
        // three decimals.
        onNodeWithText("868.800 МГц · -120 дБм").assertExists()

        onNodeWithText("Кто в эфире").performClick()
        waitUntil(5_000) { module.settle(); scans() == listOf("rssi", "nets") }
        module.event(JSONObject().put("ev", "scan").put("state", "start").put("mode", "nets"))
        fun net(id: String, name: String, hits: Int, rssi: Int) = JSONObject().put("ev", "scan").put("mode", "nets")
            .put("id", id).put("name", name).put("freq", 869.525).put("bw", 250).put("sf", 11).put("hits", hits).put("rssi", rssi)
        module.event(net("mt", "Meshtastic", 2, -110))
        module.event(net("ef", "ЭФИРНЕТ", 5, -90))
        // A second report for id mt with 7 hits and -104 dBm must replace the first, not add a
        // row.
        module.event(net("mt", "Meshtastic", 7, -104))
        waitUntil(5_000) { module.settle(); app.shown("-104 дБм") }
        val vm = androidx.lifecycle.ViewModelProvider(activity)[EfirViewModel::class.java]
        // One entry per id remains, mt carrying its latest 7 hits, then ef with 5.
        assertEquals(listOf("mt" to 7, "ef" to 5), vm.scanNets.value.map { it.id to it.hits })
        onNodeWithText("Meshtastic").assertExists()
        onAllNodesWithText("869.525 МГц · 250кГц · SF11")[0].assertExists()
        onNodeWithText("«Тихо» не значит «никого нет»", substring = true).assertExists()
        onNodeWithText("Стоп: Кто в эфире").performClick()
        waitUntil(5_000) { module.settle(); scans().last() == "off" }

        // Without the module the screen says so and offers no mode.
        runOnUiThread { app.repo.disconnect() }
        waitUntil(5_000) { module.settle(1); app.shown("Модуль не подключён") }
        assertFalse(app.shown("Занятость"))
        onNodeWithContentDescription("Назад").performClick()
        onNode(hasText("Сканер эфира") and hasClickAction()).assertExists()
    }
}
