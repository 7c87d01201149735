/*
 * Exercises chat traffic end to end. UI input becomes packets captured by the stub module, and
 * packets the module is made to hear become repository rows and text on screen. Each wait loop
 * calls settle() so the stub delivers what is pending before the check. The packet types used are
 * 1 for text, 2 for an ACK, 9 for a point and 10 for SOS. LocationOnlyTest checks that a location
 * fix is still taken when the other start-up permissions are refused.
 */
package ru.garnedex.app

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.robolectric.Shadows.shadowOf
import ru.garnedex.app.data.CryptoNetwork
import ru.garnedex.app.data.MessageEntity
import ru.garnedex.app.proto.EfirCrypto
import ru.garnedex.app.proto.EfirGeo
import ru.garnedex.app.proto.EfirPacket

@RunWith(AndroidJUnit4::class)
class ChatTest {
    @get:Rule val app = AppRule()
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Sender id for heard packets; the UI shows it as eight hex digits, 00000BEE.
     */
    private val peer = 0x0BEE

    /**
     * Typing and then the IME action is how a message is sent. The input is found as the single
     * node with a set-text action.
     */
    private fun sendText(text: String) = with(app.compose) {
        onNode(hasSetTextAction()).performTextInput(text)
        onNode(hasSetTextAction()).performImeAction()
    }

    private fun waitFor(text: String) = app.compose.waitUntil(5_000) { app.shown(text) }

    /** A text in an open channel reaches the module as a plain packet; the bubble shows it sent. */
    @Test fun sendInChannel(): Unit = with(app.compose) {
        onNodeWithText("Общий").performClick()
        // Without a module the chat says why it cannot send.
        onAllNodesWithText("Подключите модуль — сеть работает только в эфире").fetchSemanticsNodes().isNotEmpty()
            .let(::assertTrue)
        onNodeWithContentDescription("Назад").performClick()
        val module = app.connect()
        onNodeWithText("Общий").performClick()
        sendText("Привет, эфир")
        waitUntil(5_000) { module.settle(); module.packets.any { it.type == 1 } }
        val p = module.packets.single { it.type == 1 }
        // «Общий» is channel 2, and an open channel sends the UTF-8 text unencrypted.
        assertEquals(2, p.channel)
        assertEquals("Привет, эфир", String(p.payload))
        waitFor("✓")
        onNodeWithText("Привет, эфир", substring = true).assertExists()
    }

    /** The input takes no text past the packet's limit (200 bytes of UTF-8): what is sent fits whole. */
    @Test fun textLimit(): Unit = with(app.compose) {
        val module = app.connect()
        onNodeWithText("Общий").performClick()
        // «ж» is two bytes in UTF-8, so 100 of them fill the 200-byte limit. The extra one typed
        // next is refused instead of cutting the text.
        onNode(hasSetTextAction()).performTextInput("ж".repeat(100))
        sendText("ж")
        waitUntil(5_000) { module.settle(); module.packets.any { it.type == 1 } }
        assertEquals("ж".repeat(100), String(module.packets.single { it.type == 1 }.payload))
    }

    /** A heard text lands in its chat with an unread badge; an ACK marks the own message ✓✓. */
    @Test fun receiveAndAck(): Unit = with(app.compose) {
        val module = app.connect()
        // hops = 2 reaches the sender label, shown as «00000BEE (2)».
        module.hear(EfirPacket(type = 1, channel = 2, src = peer, msgId = 11, hops = 2, payload = "привет из эфира".toByteArray()))
        // The unread badge is found as the row holding both the channel name and a 1.
        waitUntil(5_000) { module.settle(); onAllNodes(hasText("Общий") and hasText("1")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("привет из эфира", substring = true).assertExists()
        onNodeWithText("Общий").performClick()
        waitFor("00000BEE (2)")
        sendText("слышу")
        waitUntil(5_000) { module.settle(); module.packets.any { it.type == 1 } }
        val mine = module.packets.single { it.type == 1 }
        // The ACK is addressed to the own node id and names the acknowledged msgId in two bytes,
        // low byte first: msgId 0x0102 gives 02 01.
        module.hear(EfirPacket(type = 2, channel = 2, src = peer, dst = mine.src,
            payload = byteArrayOf(mine.msgId.toByte(), (mine.msgId shr 8).toByte())))
        waitUntil(5_000) { module.settle(); onAllNodesWithText("✓✓").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithContentDescription("Назад").performClick()
        // Back in the list, the row previews the own last message with a «вы:» prefix, and the
        // badge is gone because the chat was opened.
        waitFor("вы: слышу")
        assertTrue(onAllNodes(hasText("Общий") and hasText("1")).fetchSemanticsNodes().isEmpty())
    }

    /** Unreadable rows, replayed counters and blocked senders: what is stored of what is heard. */
    @Test fun receiveRules() {
        val module = app.connect()
        // Reads the first emission of the channel's message flow, so each call sees what is stored
        // at that moment.
        fun rows(ch: Int) = runBlocking { app.repo.messages.byChannel(ch, 0).first() }
        // Waiting on the stored row count, not the screen, shows the receive path kept the packet.
        fun hearAndWait(p: EfirPacket, ch: Int, expect: Int) {
            module.hear(p)
            app.compose.waitUntil(5_000) { module.settle(); rows(ch).size == expect }
        }
        // A packet heard twice (two paths through the mesh) is stored once; the next one still arrives.
        val echo = EfirPacket(type = 1, channel = 4, src = peer, msgId = 7, payload = "эхо".toByteArray())
        // Both copies carry the same sender and msgId. Waiting for the later packet relies on
        // in-order handling, so the duplicate has been dealt with by then.
        module.hear(echo); module.hear(echo)
        hearAndWait(EfirPacket(type = 1, channel = 4, src = peer, msgId = 8, payload = "дальше".toByteArray()), 4, 2)
        assertEquals(listOf("эхо", "дальше"), rows(4).map { it.text })
        // No key for the encrypted channel: kept, but unreadable.
        hearAndWait(EfirPacket(type = 1, channel = 12, flags = 1, src = peer, msgId = 1, payload = ByteArray(9)), 12, 1)
        assertEquals(false, rows(12).single().readable)

        // A crypto network: the GCM counter must rise per sender.
        val net = CryptoNetwork("Тайга", "ветер камень", "RU-869", 1)
        app.repo.store.addNetwork(net); app.repo.store.activeNetwork = net.name
        val key = EfirCrypto.networkChannelKey(app.repo.store.networkKey(net), 2, "")
        // sealGcm takes the key, sender, counter, channel and destination (-1 here) before the
        // text. The counter is what the replay check compares per sender.
        fun sealed(ctr: Int, id: Int, text: String, k: ByteArray = key) = EfirPacket(type = 1, channel = 2, flags = 1,
            src = peer, msgId = id, payload = EfirCrypto.sealGcm(k, peer, ctr, 2, -1, text.toByteArray()))
        hearAndWait(sealed(5, 2, "раз"), 2, 1)
        // Counter 5 again, under a new msgId, is a replay and stores nothing. A missing row cannot
        // be waited for, so the next packet's wait covers it.
        module.hear(sealed(5, 3, "повтор"))
        hearAndWait(sealed(6, 4, "два"), 2, 2)
        assertEquals(listOf("раз", "два"), rows(2).map { it.text })
        // The same network joined again with a new phrase: packets under the new key read.
        app.repo.store.addNetwork(net.copy(passphrase = "новая фраза"))
        val renewed = EfirCrypto.networkChannelKey(EfirCrypto.networkKey(net.name, "новая фраза"), 2, "")
        hearAndWait(sealed(7, 5, "три", renewed), 2, 3)
        assertEquals("три", rows(2).last().text)

        // A blocked sender is dropped, but its SOS still arrives.
        app.repo.store.activeNetwork = null
        app.repo.store.block(peer)
        module.hear(EfirPacket(type = 1, channel = 3, src = peer, msgId = 5, payload = "спам".toByteArray()))
        // An SOS: type 10 on channel 1 with ttl 7 and a point as payload.
        module.hear(EfirPacket(type = 10, channel = 1, ttl = 7, src = peer, msgId = 6, payload = EfirGeo(55.0, 37.0).toBytes()))
        // The SOS is heard after the spam packet, so once the alarm is stored the spam was already
        // handled and its absence counts.
        app.compose.waitUntil(5_000) { module.settle(); runBlocking { app.repo.messages.alarms().first() }.isNotEmpty() }
        assertTrue(rows(3).isEmpty())
    }

    /** Each day's first message carries the day's divider, wherever the list was scrolled from. */
    @Test fun dayDividers(): Unit = with(app.compose) {
        // Inserts 40 rows on channel 2: the first 20 one day earlier (86,400,000 ms), the rest
        // now. Adding i ms keeps them ordered, so «сегодня 0» is today's first row and «сегодня
        // 19» the last.
        val now = System.currentTimeMillis()
        runBlocking {
            for (i in 0 until 40) app.repo.messages.insert(MessageEntity(channel = 2, src = peer, dst = -1, type = 1,
                msgId = i + 1, text = (if (i < 20) "вчера " else "сегодня ") + i % 20,
                ts = now - (if (i < 20) 86_400_000L else 0L) + i))
        }
        onNodeWithText("Общий").performClick()
        waitFor("сегодня 19")
        // The list opens at its end, far below today's first message: no divider there.
        assertTrue(onAllNodesWithText("Сегодня").fetchSemanticsNodes().isEmpty())
        onNode(hasScrollToNodeAction()).performScrollToNode(hasText("сегодня 0", substring = true))
        // The divider must lie wholly above today's first message.
        val divider = onNodeWithText("Сегодня").fetchSemanticsNode().boundsInRoot
        assertTrue(divider.bottom <= onNodeWithText("сегодня 0", substring = true).fetchSemanticsNode().boundsInRoot.top)
    }

    /** Why a chat cannot send, in the order the view model checks it. */
    @Test fun sendBlockReasons() {
        val vm = androidx.lifecycle.ViewModelProvider(app.compose.activity)[ru.garnedex.app.ui.EfirViewModel::class.java]
        // No module is connected here. openChat takes the channel and a second id (a peer for 27,
        // a group for 26), and the reason is read right after on the UI thread.
        fun reason(ch: Int, group: Int = 0) = app.compose.runOnUiThread<String?> { vm.openChat(ch, group); vm.sendBlockReason() }
        // Channel 27 carries direct messages and 26 group chats; 30 is unknown, 13 is an encrypted
        // channel and 2 an open one. Setting a key for 13 moves it on to the next reason.
        assertEquals("Личные сообщения идут по радио — подключите модуль", reason(27, peer))
        assertEquals("Группа не выбрана", reason(26))
        assertEquals("Приватные группы работают только через модуль", reason(26, 5))
        assertEquals("Неизвестный канал", reason(30))
        assertEquals("Задайте ключ канала в настройках", reason(13))
        app.repo.store.setChannelPass(13, "ключ")
        assertEquals("Шифрованный канал работает только через модуль", reason(13))
        assertEquals("Подключите модуль — сеть работает только в эфире", reason(2))
    }

    /** Own position goes to the module; coordinates and SOS are sent; a heard point opens the map. */
    @Test fun positionSosAndPoints(): Unit = with(app.compose) {
        val module = app.connect()
        val lm = ctx.getSystemService(LocationManager::class.java)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 61.25; longitude = 73.4; accuracy = 12f
        })
        // The simulated fix must reach the module as a «pos» command carrying its latitude.
        waitUntil(5_000) { module.settle(); module.commands.any { it.getString("cmd") == "pos" } }
        assertEquals(61.25, module.commands.last { it.getString("cmd") == "pos" }.getDouble("lat"), 1e-9)

        onNodeWithText("Общий").performClick()
        onNodeWithContentDescription("Отправить координаты").performClick()
        onNodeWithText("SOS").performClick()
        waitUntil(5_000) { module.settle(); module.packets.count { it.type == 9 || it.type == 10 } == 2 }
        val geo = module.packets.single { it.type == 9 }
        assertEquals(2, geo.channel)
        val sos = module.packets.single { it.type == 10 }
        // The SOS goes on channel 1 with ttl 7, although it was sent from channel 2's chat.
        assertEquals(1, sos.channel); assertEquals(7, sos.ttl)
        // The SOS payload starts with the 12-byte point built from the fix, its 12 m accuracy
        // included.
        assertArrayEquals(EfirGeo(61.25, 73.4, null, 12, 0).toBytes(), sos.payload.copyOfRange(0, 12))
        waitFor("📍 точка на карте")

        module.hear(EfirPacket(type = 9, channel = 2, src = peer, msgId = 9, payload = EfirGeo(59.93, 30.31).toBytes()))
        waitUntil(5_000) { module.settle(); onAllNodesWithText("📍 точка на карте").fetchSemanticsNodes().size == 2 }
        // Index 1 is the heard point, listed below the own one sent earlier.
        onAllNodesWithText("📍 точка на карте")[1].performClick()
        waitFor("КАРТА СВЯЗИ")
        // The osmdroid map is a classic View, so it is found by walking the activity's view tree.
        val map = findMap(activity.window.decorView)!!
        assertEquals(59.93, map.mapCenter.latitude, 1e-3)
    }

    /**
     * Depth-first search that returns the first MapView met, or null when there is none.
     */
    private fun findMap(v: View): MapView? = v as? MapView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findMap(g.getChildAt(it)) } }
}

/** Location is granted, Bluetooth and notifications are refused at the start: own position still comes. */
@RunWith(AndroidJUnit4::class)
class LocationOnlyTest {
    @get:Rule val app = AppRule(granted = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))

    @Test fun positionWithoutBluetooth(): Unit = with(app.compose) {
        // AppRule granted only location, so the permission request the activity made at start is
        // answered by denying everything it asked for.
        val asked = shadowOf(activity).lastRequestedPermission
        runOnUiThread {
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        val lm = ApplicationProvider.getApplicationContext<Application>().getSystemService(LocationManager::class.java)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 61.25; longitude = 73.4 })
        // With the fix delivered and the UI idle, the repository must hold a position even though
        // no module is connected.
        waitForIdle()
        assertNotNull(app.repo.position.value)
    }
}
